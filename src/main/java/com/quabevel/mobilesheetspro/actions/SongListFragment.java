/*
 * Shows every song in the library as one list and lets the user choose its sort order. refreshList
 * calls applySortMode, which reads LibrarySettings.sortSongsBy. It builds either a sectioned A–Z
 * list tied to the alphabet column, or a flat list sorted by one comparator through sortWith or
 * the two date sorts. The adapter it installs is kept in adapter, and clicks, selection,
 * navigation and next-song lookups all read its items. Selection state lives in pendingAction and
 * selectedSongs and drives the context menu. Before a song opens, collectSongs copies the
 * on-screen order into the controller's navigation list.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.dialogs.SortDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SongListFragment extends BaseSongListFragment implements AlphabetListHandler.AlphabetSelectionListener, SelectableListAdapter.SelectionListener, SectionedListAdapter.OnItemSelectedListener {
    /**
     * Side column of letters, shown only in A–Z mode; its letter and song picks scroll the main
     * list.
     */
    AlphabetListHandler alphabetView = null;
    /**
     * Adapter now on the list: a SectionedListAdapter in A–Z mode and a ComplexListAdapter in
     * every other mode. Every rebuild replaces it, and clicks, selection, navigation and getSongAt
     * read its items.
     */
    SelectableListAdapter adapter;
    /**
     * Sort entry of the action bar, found in filterMenu; updateSortTitle writes the current mode
     * into its label.
     */
    ActionBarItem sortItem = null;

    /**
     * Copies the songs in on-screen order into controller.navigationList, skipping rows that hold
     * no Song, and clears controller.currentFilter so navigation follows this list unfiltered. It
     * reads adapter.items, so a list must have been built first.
     */
    protected void collectSongs() {
        if (controller != null && libraryState != null && libraryState.database != null) {
            ArrayList<Song> songs = new ArrayList<>();
            for (SongEntry entry : adapter.items) {
                if (entry != null && entry.song != null && entry.song instanceof Song) {
                    songs.add((Song) entry.song);
                }
            }

            controller.navigationList = songs;
            controller.currentFilter = null;
        }
    }

    protected int sortByCustomField() {
        // Flat list ordered by SortKeyComparator with first argument 1 and no caption refresh;
        // sortByCustomField2 differs only by passing 2.
        return sortWith(new SortKeyComparator(1, false, LibrarySettings.sortSongsAscending), false);
    }

    protected int sortByCustomField2() {
        return sortWith(new SortKeyComparator(2, false, LibrarySettings.sortSongsAscending), false);
    }

    @SuppressWarnings("unchecked")
    protected int sortByDateCreated() {
        SectionedListBuilder builder = libraryState.viewController.buildSongList(
                libraryState.database.songs, false, false, false, false);
        ArrayList<SongEntry> resultsList = builder.items;
        // Detaches the item list from the builder, which is not used again; from here the new
        // adapter holds it.
        builder.items = null;

        // Prepend date to list
        Date date = new Date();
        // One formatter and one reused Date serve every entry, and each title gets a "[yyyy-MM-dd
        // HH:mm:ss]  -  " prefix showing the date the list is sorted by.
        SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        for (SongEntry entry : resultsList) {
            Sortable tmp = entry.getSong();
            if (tmp == null) {
                continue;
            }

            Song tmpSong = (Song)tmp;
            date.setTime(tmpSong.createdTime);
            entry.title = dateFormat.format(date).concat(entry.title);
        }

        // Rows without a song go to the end in either direction.
        Collections.sort(resultsList, (lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;
            if(lhs_item.createdTime == rhs_item.createdTime) {
                return 0;
            }

            int compare = (lhs_item.createdTime < rhs_item.createdTime) ? -1 : ((lhs_item.createdTime > rhs_item.createdTime) ? 1 : 0);

            // The extra -1 makes the ascending setting list newest first. With createdTime 100 and
            // 200 and ascending on, compare is -1 and the result is 1, so 200 comes before 100;
            // ascending off gives oldest first.
            return compare*-1*ascending;
        });

        // Create a list adapter and send it to the list
        ComplexListAdapter listAdapter = new ComplexListAdapter(mainActivity, resultsList,
                LibrarySettings.libraryTextSize);
        listAdapter.setOnItemActionListener(this::onSongSelected);
        adapter = listAdapter;
        listView.setAdapter(listAdapter);
        return resultsList.size();
    }

    /**
     * Same steps as sortByDateCreated, but the prefix and the ordering use modifiedTime.
     */
    protected int sortByDateModified() {
        SectionedListBuilder builder = libraryState.viewController.buildSongList(
                libraryState.database.songs, false, false, false, false);
        ArrayList<SongEntry> resultsList = builder.items;
        builder.items = null;

        // Prepend date to list
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        for (SongEntry entry : resultsList) {
            Sortable tmp = entry.getSong();
            if (tmp == null) {
                continue;
            }

            Song tmpSong = (Song)tmp;
            date.setTime(tmpSong.modifiedTime);
            entry.title = dateFormat.format(date).concat(entry.title);
        }

        // Sort by the song modification date
        Collections.sort(resultsList, (lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;
            if(lhs_item.modifiedTime == rhs_item.modifiedTime) {
                return 0;
            }

            int compare = (lhs_item.modifiedTime < rhs_item.modifiedTime) ? -1 : ((lhs_item.modifiedTime > rhs_item.modifiedTime) ? 1 : 0);

            // As in the created-date sort, ascending on puts the most recently modified songs
            // first.
            return compare*-1*ascending;
        });

        // Create a list adapter and send it to the list
        ComplexListAdapter listAdapter = new ComplexListAdapter(mainActivity, resultsList,
                LibrarySettings.libraryTextSize);
        listAdapter.setOnItemActionListener(this::onSongSelected);
        adapter = listAdapter;
        listView.setAdapter(listAdapter);
        return resultsList.size();
    }

    protected int sortByDifficulty() {
        // Orders by the song's year field. Ascending on puts smaller values first, equal values
        // compare as 0, and rows with no song go last.
        return sortWith((lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;

            return ((lhs_item.year < rhs_item.year) ? -1 : ((lhs_item.year == rhs_item.year) ? 0 : 1))*ascending;
        }, false);
    }

    protected int sortByDuration() {
        return sortWith((lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;
            // A sortKey of 0 counts as unset and sorts after every set value in both directions.
            // For example, keys 0, 5, 3 give 3, 5, 0 ascending and 5, 3, 0 descending.
            if (lhs_item.sortKey == 0 && rhs_item.sortKey == 0) {
                return 0;
            } else if (lhs_item.sortKey == 0) {
                return 1;
            } else if (rhs_item.sortKey == 0) {
                return -1;
            }

            return Integer.compare(lhs_item.sortKey, rhs_item.sortKey)*ascending;
        }, false);
    }

    protected int sortByKeywords() {
        return sortWith((lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;

            // Null and empty genre strings both go to the end regardless of direction. Only two
            // non-empty strings reach LibrarySettings.compare, whose sign is flipped for
            // descending.
            if (lhs_item.genre == null && rhs_item.genre == null) {
                return 0;
            } else if (lhs_item.genre == null) {
                return 1;
            } else if (rhs_item.genre == null) {
                return -1;
            }

            int lhs_len = lhs_item.genre.length();
            int rhs_len = rhs_item.genre.length();

            if(lhs_len == 0 && rhs_len == 0) {
                return 0;
            } else if (lhs_len == 0) {
                return 1;
            } else if (rhs_len == 0) {
                return -1;
            }

            return LibrarySettings.compare(lhs_item.genre, rhs_item.genre)*ascending;
        }, false);
    }

    protected int sortByRating() {
        return sortWith((lhs, rhs) -> {
            Sortable lhs_song = lhs.getSong();
            Sortable rhs_song = rhs.getSong();

            if (lhs_song == null) {
                return (rhs_song == null) ? 0 : 1;
            }
            if (rhs_song == null) {
                return -1;
            }

            Song lhs_item = (Song) lhs_song;
            Song rhs_item = (Song) rhs_song;

            // A pageCount of 0 sorts after every nonzero count in both directions; nonzero counts
            // run low to high when ascending.
            if (lhs_item.pageCount == 0 && rhs_item.pageCount == 0) {
                return 0;
            } else if (lhs_item.pageCount == 0) {
                return 1;
            } else if (rhs_item.pageCount == 0) {
                return -1;
            }

            int ascending = (LibrarySettings.sortSongsAscending) ? 1 : -1;
            return ((lhs_item.pageCount < rhs_item.pageCount) ? -1 : ((lhs_item.pageCount == rhs_item.pageCount) ? 0 : 1))*ascending;
        }, false);
    }

    protected int sortNumerically() {
        // Only this mode passes refreshCaptions true, so refresh() runs on each song before the
        // comparator reads it.
        return sortWith(new SortKeyComparator(0, true, LibrarySettings.sortSongsAscending), true);
    }

    /**
     * Picks the list for LibrarySettings.sortSongsBy: values 1 to 9 go to the flat sorters, and 0
     * or any other value falls through to the sectioned A–Z list. Returns the item count, which
     * refreshList stores.
     */
    protected int applySortMode() {
        if (LibrarySettings.sortSongsBy == 1) {
            return sortByDateCreated();
        } else if (LibrarySettings.sortSongsBy == 2) {
            return sortByDateModified();
        } else if (LibrarySettings.sortSongsBy == 3) {
            return sortNumerically();
        } else if (LibrarySettings.sortSongsBy == 4) {
            return sortByCustomField();
        } else if (LibrarySettings.sortSongsBy == 5) {
            return sortByCustomField2();
        } else if (LibrarySettings.sortSongsBy == 6) {
            return sortByDifficulty();
        } else if (LibrarySettings.sortSongsBy == 7) {
            return sortByDuration();
        } else if (LibrarySettings.sortSongsBy == 8) {
            return sortByKeywords();
        } else if (LibrarySettings.sortSongsBy == 9) {
            return sortByRating();
        }

        // This guard covers only the A–Z path; the flat sorters above use libraryState and
        // listView directly.
        if (libraryState == null || libraryState.viewController == null || listView == null) {
            return 0;
        }

        // Here the builder does the sorting itself, with the third argument true and the direction
        // taken from the setting. buildSections then fills the sectioned adapter, using the
        // compact row layout when simple titles are on.
        SectionedListBuilder builder = libraryState.viewController.buildSongList(
                libraryState.database.songs, false, true, LibrarySettings.sortSongsAscending, false);
        SectionedListAdapter sectionAdapter = new SectionedListAdapter(mainActivity);
        sectionAdapter.setListener(this);
        builder.buildSections(mainActivity, sectionAdapter, LibrarySettings.showSimpleSongTitles ?
                        LayoutIds.list_complex_small : LayoutIds.list_complex, ViewIds.list_complex_title,
                ViewIds.list_complex_caption, ViewIds.list_complex_icon, 0, true,
                LibrarySettings.libraryTextSize, true, false);
        adapter = sectionAdapter;
        listView.setAdapter(sectionAdapter);

        // The alphabet column gets the same section items and direction, so its letters match the
        // list.
        alphabetView.setItems(sectionAdapter.items, true, LibrarySettings.sortSongsAscending);
        return builder.items.size();
    }

    protected void updateSortTitle() {
        if (alphabetView != null) {
            // The letter column applies only to the A–Z list, so every other mode hides it.
            alphabetView.listView.setVisibility(LibrarySettings.sortSongsBy == 0 ? View.VISIBLE : View.GONE);
        }

        // sortItem must already be set, which filterMenu does before calling this; an unknown mode
        // leaves the label unchanged.
        Resources resources = this.sortItem.getOwner().getContext().getResources();
        switch (LibrarySettings.sortSongsBy) {
            case 0:
                this.sortItem.setLabel(resources.getString(StringResourceIds.sort_az));
                break;
            case 1:
                this.sortItem.setLabel(resources.getString(StringResourceIds.sort_date_created));
                break;
            case 2:
                this.sortItem.setLabel(resources.getString(StringResourceIds.sort_date_modified));
                break;
            case 3:
                this.sortItem.setLabel(resources.getString(StringResourceIds.sort_numerically));
                break;
            case 4:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.custom)));
                break;
            case 5:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.custom2)));
                break;
            case 6:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.difficulty)));
                break;
            case 7:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.duration)));
                break;
            case 8:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.keywords)));
                break;
            case 9:
                this.sortItem.setLabel(
                        resources.getString(StringResourceIds.sort_by_field,
                                resources.getString(StringResourceIds.rating)));
                break;
            default:
                break;
        }
    }

    protected void showSortDialog() {
        // The dialog starts from the current mode and direction, and SortOptionsListener receives
        // the user's choice.
        SortDialog dialog = new SortDialog(getActivity(), LibrarySettings.sortSongsBy, LibrarySettings.sortSongsAscending,
                new SortOptionsListener(this));
        dialog.show();
    }

    @Override
    public boolean filterMenu(ActionMenu menu) {
        menu.inflate(MenuResources.ab_library_songs_menu);
        this.sortItem = menu.findItem(ViewIds.ab_sort);

        updateSortTitle();

        // The quick-import item is set up once, on the first menu pass that has an activity.
        if (this.mainActivity != null && quickImportItem == null) {
            setupQuickImportItem(this.mainActivity.getActionMode());
        }
        return true;
    }

    @Override
    protected void onListItemClick(int position) {
        Sortable song_ = null;
        Song song;

        // A–Z mode maps the position through the sectioned adapter and flat mode reads the row
        // directly. Rows without a song are ignored.
        if (adapter instanceof SectionedListAdapter) {
            song_ = ((SectionedListAdapter) adapter).getItemAt(position).getSong();
        } else {
            song_ = ((SongEntry) adapter.getItem(position)).getSong();
        }

        if (song_ != null) {
            song = (Song) song_;
        } else {
            return;
        }

        // In select mode a click opens the editor instead of the song, after putting the action
        // title back.
        if (this.inSelectMode) {
            restoreActionTitle();
            openSongEditor(song);
        } else {
            this.loadSong(song);
        }
    }

    @Override
    public int refreshList(boolean resetScroll) {
        int firstPosition = -1;

        // An open contextual action bar is closed before the adapter is replaced.
        if (this.actionMenu != null) {
            mainActivity.getLibraryPanel().closeCab();
        }

        // Pool no longer valid
        randomPool = null;
        forceReload = false;

        // When resetScroll is true, the first visible row is read here and restored after the new
        // adapter is attached.
        if (resetScroll) {
            firstPosition = this.listView.getFirstVisiblePosition();
        }

        int prevSelectedPosition = this.selectedPosition;
        // selectedPosition receives the item count from applySortMode, not a row index; the tab
        // title is rewritten only when that count changes.
        this.selectedPosition = this.applySortMode();
        if (resetScroll && firstPosition >= 0 && this.listView != null) {
            this.listView.setSelectionFromTop(firstPosition, 0);
        }

        if (prevSelectedPosition != this.selectedPosition && controller != null && controller.libraryTabs != null) {
            controller.libraryTabs.updateTabTitle(this, this.selectedPosition, this.getItemCount());
        }

        return this.selectedPosition;
    }

    @Override
    SelectableListAdapter getActionMode() {
        return this.adapter;
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.library_song_layout;
    }

    @Override
    public int getItemCount() {
        // Counts every song in the database, not the rows of the current adapter.
        if (libraryState != null && libraryState.database != null) {
            return libraryState.database.songs.size();
        } else {
            return 0;
        }

    }

    @Override
    protected void setupAdapter() {
        // The alphabet column wraps the layout's libraryAlphabetView and reports back to this
        // fragment; it is visible only in A–Z mode.
        alphabetView = new AlphabetListHandler((ListView) rootView.findViewById(ViewIds.libraryAlphabetView), null, this, true);
        alphabetView.listView.setVisibility(LibrarySettings.sortSongsBy == 0 ? View.VISIBLE : View.GONE);
        // With the left-hand option, the column is removed and added back as the layout's first
        // child, so it comes before the song list.
        if (LibrarySettings.leftHandAlphabetList) {
            LinearLayout layout = rootView.findViewById(ViewIds.songListLayout);
            layout.removeView(alphabetView.listView);
            layout.addView(alphabetView.listView, 0);
        }
    }

    @Override
    public boolean hasItems() {
        // Returns true only in select mode, restoring the action title on the way; otherwise
        // returns false.
        if (inSelectMode) {
            restoreActionTitle();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean filterItem(ActionBarItem item) {
        if (item.getId() == ViewIds.ab_sort) {
            showSortDialog();
            return true;
        } else {
            return super.filterItem(item);
        }
    }

    @Override
    public void onSelectionChanged() {
        // Recomputes the count and selectedSongs from the adapter's whole selection. The context
        // menu gets a song only when exactly one is selected; for example, two selected gives null
        // with count 2.
        pendingAction = adapter.getSelectedItems().size();
        mainActivity.getLibraryPanel().setTitle(String.valueOf(pendingAction));

        ArrayList<SongEntry> selected = adapter.getSelectedItems();
        selectedSongs.clear();
        for (SongEntry entry : selected) {
            if (entry.song != null)
                selectedSongs.add((Song) entry.song);
        }

        configureContextMenu(actionMenu,
                (pendingAction > 1 || selectedSongs.isEmpty()) ? null : selectedSongs.get(0), pendingAction);
    }

    /**
     * Shared path of the flat sorts. It builds an unsorted, unsectioned list of all songs,
     * optionally refreshes each song, and sorts it. It then installs the list in a
     * ComplexListAdapter whose row actions go to onSongSelected and returns the row count.
     * Collections.sort is stable, so rows the comparator calls equal keep the builder's order.
     */
    protected int sortWith(Comparator<SongEntry> comparator, boolean refreshCaptions) {
        SectionedListBuilder builder = libraryState.viewController.buildSongList(
                libraryState.database.songs, false, false, false, false);
        ArrayList<SongEntry> resultsList = builder.items;
        builder.items = null;

        if (refreshCaptions) {
            for (SongEntry entry : resultsList) {
                if (entry.song != null) {
                    entry.song.refresh();
                }
            }
        }

        Collections.sort(resultsList, comparator);

        // Create a list adapter and send it to the list
        ComplexListAdapter listAdapter = new ComplexListAdapter(mainActivity, resultsList,
                LibrarySettings.libraryTextSize);
        listAdapter.setOnItemActionListener(this::onSongSelected);
        this.adapter = listAdapter;
        this.listView.setAdapter(listAdapter);
        return resultsList.size();
    }

    @Override
    public int getSongIndex(Song song) {
        int i;

        if (adapter != null) {
            int size = adapter.items.size();
            for (i = 0; i < size; ++i) {
                SongEntry entry = adapter.items.get(i);
                if (entry.song == song) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public Song getSongAt(int position) {
        // Returns the next different song after position, wrapping to the top. With rows A, A, B,
        // position 0 gives B and position 2 gives A. Returns null if the row has no song, the
        // position is past the end, or every other row holds the same song.
        if (adapter != null && position < adapter.items.size()) {
            SongEntry entry = adapter.items.get(position);
            if (entry != null && entry.song != null) {
                Song lastSong = (Song) entry.song;
                Sortable tmpEntry;
                Song tmpSong;

                int j, size = adapter.items.size();
                for (j = position + 1; j < size; ++j) {
                    tmpEntry = adapter.items.get(j).song;
                    if (tmpEntry != null && tmpEntry != lastSong) {
                        tmpSong = (Song) tmpEntry;
                        return tmpSong;
                    }

                }

                for (j = 0; j < position; ++j) {
                    tmpEntry = adapter.items.get(j).song;
                    if (tmpEntry != null && tmpEntry != lastSong) {
                        tmpSong = (Song) tmpEntry;
                        return tmpSong;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onLetterSelected(AlphabetListHandler handler, String letter) {
        // '?' picks a random song from the current rows. Other letters assume the sectioned A–Z
        // adapter, the only mode in which the column is visible.
        if (letter.charAt(0) == '?') {
            pickRandomSong(adapter.items);
        } else {
            // Let's scroll to the best matching item
            int pos = ((SectionedListAdapter)adapter).getSectionPosition(letter, LibrarySettings.sortSongsAscending);
            // No matching section leaves the scroll position unchanged.
            if (pos < 0) {
                return;
            }
            this.listView.setSelectionFromTop(pos, 0);
        }
    }

    @Override
    public void onSongSelected(AlphabetListHandler handler, SongEntry item) {
        // Assumes A–Z mode like onLetterSelected, and scrolls so the chosen entry is at the top.
        SectionedListAdapter listAdapter = (SectionedListAdapter) adapter;

        int pos = listAdapter.items.indexOf(item);
        this.listView.setSelectionFromTop(pos, 0);
    }

    @Override
    protected void onListItemLongClick(ListView listView, int position) {
        Sortable song_ = null;

        // A long press on a row without a song does nothing; otherwise it opens the contextual
        // share bar for that position.
        if (adapter instanceof SectionedListAdapter) {
            song_ = ((SectionedListAdapter) adapter).getItemAt(position).getSong();
        } else {
            song_ = ((SongEntry) adapter.getItem(position)).getSong();
        }

        if (song_ == null) {
            return;
        }

        ShareActionModeCallback callback = new ShareActionModeCallback(this, position);
        mainActivity.getLibraryPanel().enterCab(callback);
    }

    @Override
    public void onItemToggled(SongEntry song, int position, boolean state) {
        // Adjusts the count by one per toggle; reaching 0 closes the contextual bar and skips the
        // menu update.
        if (state) {
            ++pendingAction;
        } else {
            --pendingAction;
        }

        mainActivity.getLibraryPanel().setTitle(String.valueOf(pendingAction));

        if (pendingAction == 0) {
            mainActivity.getLibraryPanel().closeCab();
        } else {
            Song selectedSong = (Song) song.song;

            // On deselect the song is removed and null is passed, so the menu gets a song only
            // when this toggle selected it and it is the only selection.
            if (!state) {
                selectedSongs.remove(selectedSong);
                selectedSong = null;
            } else {
                selectedSongs.add(selectedSong);
            }

            configureContextMenu(actionMenu,
                    (pendingAction > 1) ? null : selectedSong, pendingAction);
        }
    }

    @Override
    public void onItemSelected(SongEntry entry) {
        // Sends picks from the sectioned adapter to the same onSongSelected that flat rows use.
        onSongSelected(entry);
    }

    @Override
    protected void loadSong(Object song) {
        // Save the shownSongs list
        collectSongs();

        // collectSongs ran first, so this index refers to the on-screen order; indexOf uses
        // equals, and anything that is not a Song gets -1.
        if (controller.navigationList != null && song instanceof Song) {
            controller.navigationIndex = controller.navigationList.indexOf(song);
        } else {
            controller.navigationIndex = -1;
        }

        // We can now load the song
        super.loadSong(song);
    }

    @Override
    protected void loadSongAtPage(Object song, int pageIdx) {
        // Save the shownSongs list
        collectSongs();

        // Prepares navigation the same way as loadSong, then opens the song at pageIdx.
        if (controller.navigationList != null && song instanceof Song) {
            controller.navigationIndex = controller.navigationList.indexOf(song);
        } else {
            controller.navigationIndex = -1;
        }

        // We can now load the song
        super.loadSongAtPage(song, pageIdx);
    }
}
