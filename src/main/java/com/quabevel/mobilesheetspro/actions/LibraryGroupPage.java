/*
 * Runs a two-level library page: a list of song groups and, once a group is opened, the songs in
 * it, shown in a ViewSwitcher that slides between the two lists. selectedGroup decides which level
 * is active, and refreshList reloads that level through loadGroupList or loadSongList, which pick
 * an adapter and an order from the stored group sort setting or from the group's own sortOrder. A
 * group is opened through openGroup and left through hasItems, resetView or a swipe, and each of
 * these also resets menus and titles. Checked items in the action mode drive handleGroupAction and
 * the song-removal paths, which write to the database and reload the song the layout engine shows
 * when that song's list changed. Subclasses supply the group kind, its sort-mode slot, and how
 * groups are created and deleted.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.AnimRes;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;
import com.quabevel.mobilesheetspro.dialogs.SortGroupDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.common.AutoScaleTextView;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

/**
 * Abstract base for a group-based library tab. It serves as the alphabet handler's listener, the
 * item click listener and the adapter selection listener for both of its lists.
 */
public abstract class LibraryGroupPage extends BaseSongListFragment
        implements AlphabetListHandler.AlphabetSelectionListener,
        AdapterView.OnItemClickListener,
        SelectableListAdapter.SelectionListener {

    /**
     * libraryAdapter holds the open group's songs and groupAdapter holds the group list. Each
     * reload replaces them with new adapter objects, so references to the old ones go stale.
     */
    SelectableListAdapter libraryAdapter, groupAdapter;
    ListView libraryListView, groupListView;
    /**
     * Shows the group name with its count when the layout is dual-page or select mode is on,
     * instead of the panel title.
     */
    AutoScaleTextView libraryCountText;
    /**
     * Child 0 is the group list. openGroup moves forward with showNext, and the back paths return
     * to child 0.
     */
    ViewSwitcher flipper;
    AlphabetListHandler groupAlphabetScroller;
    AlphabetListHandler libraryAlphabetScroller;

    /**
     * Opening a group slides in from the right and out to the left, and going back uses the
     * reverse pair.
     */
    Animation inAnimationLeft;
    Animation inAnimationRight;
    Animation outAnimationLeft;
    Animation outAnimationRight;
    /**
     * Group-level song actions found in setupQuickImportItem. They stay null until then, so
     * updateMenuItems checks the set through its first member.
     */
    ActionBarItem addToSetlistMenuItem, addToCollectionMenuItem, removeFromSetlistMenuItem,
                    removeFromCollectionMenuItem, createSetlistMenuItem, exportGroupMenuItem;
    /**
     * Found in filterMenu and null before it runs. The shuffle pair is shown only for
     * shuffle-sorted groups.
     */
    ActionBarItem reshuffleMenuItem = null, saveOrderMenuItem = null, sortMenuItem = null;
    ActionBarItem editMenuItem;
    ShareActions sortHelper;

    /**
     * Null while the group list shows. Almost every method branches on it to choose the list, the
     * adapter and the title.
     */
    SongList selectedGroup;
    /**
     * Kept after going back, so a left swipe on the group list can reopen this group.
     */
    SongList lastOpenedGroup;

    /**
     * Index into the LibrarySettings arrays. getGroupSortMode is used for sortingMethods and
     * groupAscending throughout, while getLibrarySortMode is used only by showTitle.
     */
    protected abstract int getLibrarySortMode();
    protected abstract int getGroupSortMode();
    public abstract String getTitleText();
    /**
     * Called by handleGroupAction after the user confirms, for one checked group or for all of
     * them; the view controller is refreshed afterwards.
     */
    protected abstract void deleteGroup();
    protected abstract void deleteGroups();
    protected abstract boolean isNameTaken(String name);
    protected abstract SongList createGroup(String groupName);

    /**
     * The first visible row of the group list when a group was opened, or -1 for none. hasItems
     * scrolls back to it.
     */
    int savedGroupPosition = -1;
    /**
     * Group count from the last group-list load, put back into selectedPosition by resetView.
     */
    int lastLibraryCount = 0;
    /**
     * Groups checked in the action mode, kept in step by onItemToggled and onSelectionChanged, and
     * read by handleGroupAction.
     */
    ArrayList<SongList> selectedGroups = new ArrayList<SongList>();
    /**
     * Size of the entry list the random pool was built from, including entries without a group, so
     * a changed list rebuilds the pool.
     */
    int groupRandomPoolSize = 0;
    ArrayList<SongList> groupRandomPool;
    /**
     * Passes touches on the library list to SwipeGestureListener for swipe handling.
     */
    GestureDetector libraryGestureDetector;

    /**
     * Builds the entries of the group list, ordered by the given direction, for loadGroupList.
     */
    protected abstract SectionedListBuilder loadSongsForSort(boolean ascending);

    /**
     * On this page, creating means naming a new group. The database is reloaded once if it is
     * missing, and if it still cannot be opened an error toast is shown and no dialog opens.
     */
    @Override
    public void createNewSong() {
        if(libraryState.database == null)
        {
            libraryState.reloadDatabase(true);
        }

        if(libraryState.database == null)
        {
            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.db_update_failed));
            return;
        }

        final String title = getTitleText();

        NameDialog dlg = new NameDialog(mainActivity, "", title, false, false);
        dlg.setCancelListener(new EmptyGroupCreateCallback(this, title));
        dlg.show();
    }

    @Override
    public void showCreatePlaceholderDialog() {
        // With no group open, the base placeholder dialog is used. Inside a group, the placeholder
        // is created straight into the open group.
        if(selectedGroup == null)
            super.showCreatePlaceholderDialog();
        else {
            PositionDialog dlg = new PositionDialog(mainActivity, mainActivity.getString(StringResourceIds.create_placeholder_title),
                    (title, position) -> {
                        // The placeholder is a locked Song with one PdfHandle whose path is empty.
                        // The song added to the group is the one copySong returns, not n_song.
                        Song n_song = new Song();
                        n_song.title = title;
                        n_song.addSong(new PdfHandle("", -1, 5, "1-1", 0, 0), false);
                        n_song.locked = true;

                        Song song = libraryState.database.copySong(n_song);
                        // The group gets the song in memory first, then addAttachmentTo records
                        // the link in the database, and the refresh redraws the lists.
                        selectedGroup.addSong(song);
                        libraryState.database.addAttachmentTo(selectedGroup, song, false, true);

                        controller.clearTabSelection();
                        libraryState.viewController.refresh(false);
            }
            );
            dlg.show();
        }
    }

    /**
     * Calls hasItems. While inSelectMode is still set, that only restores the title; otherwise it
     * closes the group.
     */
    @Override
    public void onSelectionCleared() {
        if(selectedGroup != null)
        {
            hasItems();
        }
    }

    /**
     * handleMissingLibrary is true only while a group is open, so a right swipe returns to the
     * group list and reports the swipe handled. On the group list the swipe is left unhandled.
     */
    @Override
    public boolean handleSwipeRight() {
        if(handleMissingLibrary())
        {
            hasItems();
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean handleSwipeLeft() {
        // A left swipe on the group list reopens lastOpenedGroup. Inside a group it goes to the
        // base handler, and with neither case it returns false.
        if(selectedGroup == null && lastOpenedGroup != null)
        {
            openGroup(lastOpenedGroup);
            return true;
        }

        return selectedGroup != null && super.handleSwipeLeft();
    }

    /**
     * Works on the first checked group only. The copy item that leads here is enabled by
     * setGroupMenuState only when exactly one group is checked.
     */
    protected void copyGroup()
    {
        final SongList group = this.selectedGroups.get(0);
        final String title = getTitleText();

        // ask for the name of the copy
        NameDialog dlg = new NameDialog(mainActivity, group.toString(), title, false, true);
        dlg.setOkListener(new CopyGroupNameCallback(this,group, title));
        dlg.show();
    }

    /**
     * Builds a Setlist named after the open group from every libraryAdapter entry that has a song,
     * in display order. loadSong uses it to open the whole list.
     */
    protected Setlist buildSetlistFromList()
    {
        Setlist n_setlist = new Setlist(selectedGroup.toString());
        for(SongEntry entry : libraryAdapter.items)
        {
            if(entry.song != null)
                n_setlist.addSong((Song)entry.song);
        }
        return n_setlist;
    }

    /**
     * Collects every Song shown in the library list in display order, not only the checked ones,
     * and returns null on the group list. loadSong uses the result as the navigation list.
     */
    protected ArrayList<Song> getSelectedSongs()
    {
        if(selectedGroup == null)
            return null;

        ArrayList<Song> n_list = new ArrayList<Song>();
        for(SongEntry entry : ((SelectableListAdapter) libraryListView.getAdapter()).items)
        {
            if(entry != null && entry.song != null && entry.song instanceof Song)
                n_list.add((Song)entry.song);
        }

        return n_list;
    }

    protected int getMenuResId()
    {
        return MenuResources.ab_library_group_menu;
    }

    /**
     * Returns the open group's own songs list in stored order, not a copy. It dereferences
     * selectedGroup, so it is only called while a group is open.
     */
    protected ArrayList<Song> getGroupSongs()
    {
        return selectedGroup.songs;
    }

    @Override
    public void onPause() {
        // Leaving the page returns it to the group list before the base pause runs.
        resetView();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page in view shows Edit again, which resetView hid when it paused.
        if(visibleToUser && editMenuItem != null)
            editMenuItem.show();
    }

    public void showTitle() {
        // Opens the group editor with the open group's sort mode and id, or with the library sort
        // mode and id -1 on the group list.
        int sort_id = selectedGroup != null ? getGroupSortMode() : getLibrarySortMode();
        GroupDialogs.openGroupEditor(mainActivity, sort_id, selectedGroup != null ? selectedGroup.id : -1);
    }

    /**
     * Puts the page back on the group list without reloading it. It hides the count text and Edit,
     * restores the group count, and slides back to child 0. Called when the page pauses, is
     * hidden, or has its selection reset.
     */
    protected void resetView()
    {
        if(libraryCountText != null)
        {
            libraryCountText.setVisibility(View.GONE);
        }

        if(editMenuItem != null)
        {
            editMenuItem.hide();
        }
        // selectedPosition holds the item count of the list in view, so the count saved by the
        // last group load is put back.
        this.selectedPosition = lastLibraryCount;
        selectedGroup = null;

        onGroupChanged();
        if(flipper != null) {

            // The slide back is set up only when the song list is showing; otherwise the switcher
            // is already on child 0.
            if(flipper.getDisplayedChild() != 0) {
                flipper.setInAnimation(inAnimationLeft);
                flipper.setOutAnimation(outAnimationRight);
                flipper.setDisplayedChild(0);
            }
        }

        if(inSelectMode) {
            restoreActionTitle();
        }

        updateMenuItems();
    }

    /**
     * Hides the menu items that apply only inside a group. The two sets are found at different
     * times, the sort items in filterMenu and the song items in setupQuickImportItem, so each set
     * is null-checked separately.
     */
    protected void updateMenuItems()
    {

        if(reshuffleMenuItem != null)
        {
            reshuffleMenuItem.hide();
            saveOrderMenuItem.hide();
        }

        if(sortMenuItem != null) {
            updateSortMenu();
        }

        if(addToSetlistMenuItem != null)
        {
            addToSetlistMenuItem.hide();
            addToCollectionMenuItem.hide();
            removeFromSetlistMenuItem.hide();
            removeFromCollectionMenuItem.hide();

            createSetlistMenuItem.hide();
            exportGroupMenuItem.hide();
        }

        if(mainActivity != null && mainActivity.getLibraryPanel() != null)
            mainActivity.getLibraryPanel().refreshMenu();
    }

    /**
     * Counterpart of updateMenuItems for an open group. No item is null-checked here, so
     * filterMenu and setupQuickImportItem must both have run before a group is opened.
     */
    protected void refreshMenus() {
        updateGroupHeader(selectedGroup);

        addToSetlistMenuItem.show();
        addToCollectionMenuItem.show();
        removeFromSetlistMenuItem.show();
        removeFromCollectionMenuItem.show();

        createSetlistMenuItem.show();
        exportGroupMenuItem.show();
        mainActivity.getLibraryPanel().refreshMenu();
    }

    /**
     * Loads the open group's songs without sections, prefixes each title with a bracketed creation
     * time stamp, sorts by createdTime and installs a new ComplexListAdapter. The returned count
     * covers every entry, including any without a song.
     */
    protected int loadSongsByDateCreated()
    {
        SectionedListBuilder builder = libraryState.viewController.buildSongList(getGroupSongs(),
                false, false, false, false);
        ArrayList<SongEntry> items = builder.items;
        // The entries list is taken from the builder and the builder's reference is cleared,
        // leaving this method as the only holder.
        builder.items = null;

        Date n_date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        // Titles are changed in place. Each reload starts from a new buildSongList result, so
        // stamps do not pile up.
        for(SongEntry entry : items)
        {
            Song song = (Song) entry.getSong();
            if(song == null)
                continue;

            n_date.setTime(song.createdTime);
            entry.title = sdf.format(n_date).concat(entry.title);
        }

        // now sort by date created
        final boolean ascending = selectedGroup.ascending;
        // Entries without a song sort after all songs. When ascending is true, the earlier time
        // compares greater: createdTime 100 against 200 gives -1 * -1 * 1 = 1, so the song from
        // 200 comes first. With ascending false, the older song leads.
        Collections.sort(items, (entry, entry2) -> {
            Song song = (Song)entry.getSong();
            Song song2 = (Song)entry2.getSong();

            if(song == null)
                return 1;
            if(song2 == null)
                return -1;

            long d1 = song.createdTime, d2 = song2.createdTime;
            if(d1 == d2)
                return 0;
            else if(d1 < d2)
                return -1 * -1 * (ascending ? 1 : -1);
            else
                return 1 * -1 * (ascending ? 1 : -1);

        });
        ComplexListAdapter adapter = new ComplexListAdapter(mainActivity, items,
                LibrarySettings.libraryTextSize);
        adapter.setOnItemActionListener(this::onSongSelected);
        // sortedSongs is set to the songs in the order just displayed.
        selectedGroup.sortedSongs = AppUtils.extractSongItems(items);
        libraryAdapter = adapter;
        libraryListView.setAdapter(adapter);

        return items.size();
    }

    /**
     * Same steps as loadSongsByDateCreated, but stamped and ordered by modifiedTime, with the same
     * rules for null entries and direction.
     */
    protected int loadSongsByDateModified()
    {
        SectionedListBuilder builder = libraryState.viewController.buildSongList(getGroupSongs(),
                false, false, false, false);
        ArrayList<SongEntry> items = builder.items;
        builder.items = null;

        Date n_date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        for(SongEntry entry : items)
        {
            Song song = (Song) entry.getSong();
            if(song == null)
                continue;

            n_date.setTime(song.modifiedTime);
            entry.title = sdf.format(n_date).concat(entry.title);
        }

        // now sort by date modified
        final boolean ascending = selectedGroup.ascending;
        Collections.sort(items, (entry, entry2) -> {
            Song song = (Song)entry.getSong();
            Song song2 = (Song)entry2.getSong();

            if(song == null)
                return 1;
            if(song2 == null)
                return -1;

            long d1 = song.modifiedTime, d2 = song2.modifiedTime;
            if(d1 == d2)
                return 0;
            else if(d1 < d2)
                return -1 * -1 * (ascending ? 1 : -1);
            else if(d1 > d2)
                return 1 * -1 * (ascending ? 1 : -1);
            else
                return 0;
        });
        ComplexListAdapter adapter = new ComplexListAdapter(mainActivity, items,
                LibrarySettings.libraryTextSize);
        adapter.setOnItemActionListener(this::onSongSelected);
        selectedGroup.sortedSongs = AppUtils.extractSongItems(items);
        libraryAdapter = adapter;
        libraryListView.setAdapter(adapter);

        return items.size();
    }

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);

        if(libraryCountText != null)
        {
            libraryCountText.setVisibility(View.GONE);
        }
        selectedGroup = null;

        if(flipper != null) {
            if(flipper.getDisplayedChild() != 0) {
                flipper.setInAnimation(inAnimationLeft);
                flipper.setOutAnimation(outAnimationRight);
                flipper.setDisplayedChild(0);
            }

        }
	}

    /**
     * Fills the group list. Without a view controller an empty builder is used, so the list shows
     * nothing. Sort method 1 orders by createdTime and 2 by modifiedTime, each as a flat
     * ComplexListAdapter; any other value builds alphabet sections into a SectionedListAdapter
     * that also feeds the alphabet scroller.
     */
    protected int loadGroupList() {
        if(groupListView == null)
            return 0;

        int library_sort_mode = getGroupSortMode();
        SectionedListBuilder builder = (libraryState != null && libraryState.viewController != null)
                ? loadSongsForSort(LibrarySettings.groupAscending[library_sort_mode])
                : new SectionedListBuilder();

        if(LibrarySettings.sortingMethods[library_sort_mode] == 1)
        {
            return loadGroupsByDateAdded(builder);
        }
        else if(LibrarySettings.sortingMethods[library_sort_mode] == 2)
        {
            return loadSongsByLastUsed(builder);
        }

        // build all of the groups
    	groupAdapter = new SectionedListAdapter(mainActivity);
        // The layout with a count column is used when showSongCount is on, and
        // list_complex_count_text is the view that receives the count.
        builder.buildSections(mainActivity, (SectionedListAdapter) groupAdapter, LibrarySettings.showSongCount ?  LayoutIds.list_complex_count_no_icon : LayoutIds.list_complex_no_icon,
                ViewIds.list_complex_title, 0, 0,
                ViewIds.list_complex_count_text,
                false, LibrarySettings.libraryTextSize, this.isMultiSelect(), false);

        groupListView.setAdapter(groupAdapter);
        groupAlphabetScroller.setItems(groupAdapter.items, true,
                LibrarySettings.groupAscending[library_sort_mode]);
        // Counts the groups, not the section headers.
        return builder.items.size();
    }



    /**
     * Fills the song list from the open group's sortOrder: 3 and 4 by date, 1 alphabetically with
     * sections, 2 shuffled, and any other value in stored order. Returns 0 when no group is open
     * or no view controller exists.
     */
    protected int loadSongList() {

        // selected a group.  add songs to the library list
        if(selectedGroup == null || libraryState.viewController == null)
            return 0;

        if(selectedGroup.sortOrder == 3) {
            return loadSongsByDateCreated();
        }
        else if(selectedGroup.sortOrder == 4) {
            return loadSongsByDateModified();
        }
        else if(selectedGroup.sortOrder == 1) {
            // As in the manual branch, the returned count leaves out one built entry, so 5 built
            // entries report 4.
            SectionedListBuilder builder = libraryState.viewController.buildSongList(getGroupSongs(),
                    true, true, selectedGroup.ascending, false);
            selectedGroup.sortedSongs = AppUtils.extractSongItems(builder.items);
            SectionedListAdapter sectioned_adapter = new SectionedListAdapter(mainActivity);
            libraryAdapter = sectioned_adapter;
            sectioned_adapter.setListener(this::onSongSelected);
            builder.buildSections(mainActivity, sectioned_adapter, LibrarySettings.showSimpleSongTitles ? LayoutIds.list_complex_small : LayoutIds.list_complex,
                    ViewIds.list_complex_title, ViewIds.list_complex_caption,
                    ViewIds.list_complex_icon, 0,
                    true, LibrarySettings.libraryTextSize, true, true);

            libraryListView.setAdapter(libraryAdapter);
            libraryAlphabetScroller.setItems(libraryAdapter.items, true, selectedGroup.ascending);
            return builder.items.size() - 1;
        }
        else
        {
            ArrayList<Song> songs = getGroupSongs();
            // The shuffle order is made the first time it is needed and kept in shuffledSongs, so
            // reloads show the same order until reshuffle calls shuffle again.
            if(selectedGroup.sortOrder == 2)
            {
                if(selectedGroup.shuffledSongs == null)
                    selectedGroup.shuffle();
                songs = selectedGroup.shuffledSongs;
            }
            int count = 0;

            ArrayList<SongEntry> entries;
            if(libraryState.viewController != null)
            {
                SectionedListBuilder builder = libraryState.viewController.buildSongList(songs,
                        true, false, false, false);
                entries = builder.items;
                builder.items = null;
                count = entries.size() - 1;
            }
            else
            {
                entries = new ArrayList<SongEntry>();
            }

            // A descending list is reversed, but the first built entry stays first. With entries
            // [top, A, B, C], reversing gives [C, B, A, top], and the move gives [top, C, B, A].
            if(!selectedGroup.ascending && entries.size() > 1)
            {
                Collections.reverse(entries);
                // move the entry that ended up last back to the top
                entries.add(0, entries.remove(entries.size() - 1));
            }

            // Without an activity no adapter can be built, so the list is cleared while the count
            // from the builder is still returned.
            if(mainActivity != null) {
                libraryAdapter = new ComplexListAdapter(mainActivity, entries,
                        LibrarySettings.libraryTextSize);
                ((ComplexListAdapter) libraryAdapter).setOnItemActionListener(this::onSongSelected);
                libraryListView.setAdapter(libraryAdapter);
            }
            else
            {
                libraryListView.setAdapter(null);
            }

            return count;
        }
    }

    /**
     * Updates only the sort label: the open group's header inside a group, or the group sort label
     * on the group list. No list is reloaded here.
     */
    public void onGroupSortChanged()
    {
        if(selectedGroup != null)
        {
            updateGroupHeader(selectedGroup);
        }
        else
        {
            updateSortMenu();
        }
    }

    protected void onGroupChanged()
    {
        // subclasses can implement this
    }

    /**
     * Labels the sort item from the stored group sort method: 0 is A-Z, 1 is date created and 2 is
     * date modified; any other value keeps the current label. The group alphabet column shows only
     * for method 0, the only method for which loadGroupList builds alphabet sections.
     */
    protected void updateSortMenu()
    {
        if(mainActivity == null)
            return;
        Resources res = mainActivity.getResources();
        int group_sort_mode = getGroupSortMode();
        int sort_mode = LibrarySettings.sortingMethods[group_sort_mode];
        if(sort_mode == 0)
        {
            sortMenuItem.setLabel(res.getString(StringResourceIds.sort_az));
            sortMenuItem.setIcon((Drawable)null);
        }
        else if (sort_mode == 1)
        {
            sortMenuItem.setLabel(res.getString(StringResourceIds.sort_date_created));
            sortMenuItem.setIcon((Drawable)null);
        }
        else if (sort_mode == 2) {
            sortMenuItem.setLabel(res.getString(StringResourceIds.sort_date_modified));
            sortMenuItem.setIcon((Drawable)null);
        }

        if(groupAlphabetScroller != null && groupAlphabetScroller.listView
                != null)
        {
            groupAlphabetScroller.listView.setVisibility(sort_mode == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Picks a random group and asks for confirmation for its use
     */
    protected void pickRandomGroup(ArrayList<SongEntry> entries) {
        // The pool is rebuilt when it is missing, empty, or built from a list of a different size.
        // Otherwise each pick removes its group, so repeated picks on one list go through every
        // group once before any group repeats. refreshList drops the pool.
        if(groupRandomPool == null || groupRandomPoolSize != entries.size() ||
                groupRandomPool.size() == 0) {
            groupRandomPool = new ArrayList<SongList>();

            // Entries without a group, such as section rows, are left out of the pool, although
            // the size check still counts them.
            for(SongEntry entry : entries) {
                if(entry.song != null)
                    groupRandomPool.add((SongList)entry.song);
            }

            groupRandomPoolSize = entries.size();
        }

        SongList l_selected = null;
        // A pool of one needs no Random. An empty pool, as when no entry has a group, leads to the
        // error toast.
        if(groupRandomPool.size() > 1) {
            Random gen = new Random();
            l_selected = groupRandomPool.remove(gen.nextInt(groupRandomPool.size()));
        }
        else if(groupRandomPool.size() == 1)
            l_selected = groupRandomPool.remove(0);

        if(l_selected == null) {
            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.random_selection_error));
            return;
        }

        final SongList selected = l_selected;

        // ask for confirmation
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mainActivity);
        Resources res = mainActivity.getResources();
        builder.setMessage(mainActivity.getString(
                StringResourceIds.select_confirm, selected.toString()));
        builder.setTitle(res.getString(StringResourceIds.confirm_selection));

        builder.setPositiveButton(res.getString(StringResourceIds.okText), (dialog, which) ->
        {
            openGroup(selected);

        });

        // Try again calls this method with the same entries, so the next pick comes from what is
        // left of the pool.
        builder.setNeutralButton(res.getString(StringResourceIds.tryAgain), (dialog, which) ->
        {
            // try to select another group
            pickRandomGroup(entries);
        });

        builder.setNegativeButton(res.getString(StringResourceIds.cancelText), null);
        builder.show();
    }

    /**
     * Runs the chosen bulk action on every song of the open group, passing each call its own new
     * ArrayList, and returns false on every path. On the group list nothing runs.
     */
    @Override
    public boolean isItemSelectable(int id) {
        if(selectedGroup == null)
            return false;

        if(id == ViewIds.ab_add_songs_to_setlist)
        {
            showSelectListDialog(mainActivity, new ArrayList<Song>(selectedGroup.songs), libraryState.database,
                    StringResourceIds.select_setlist_title, libraryState.database.setlists);
        }
        else if(id == ViewIds.ab_add_songs_to_collection)
        {
            showSelectListDialog(mainActivity, new ArrayList<Song>(selectedGroup.songs), libraryState.database,
                    StringResourceIds.select_collection_title, libraryState.database.collections);
        }
        else if(id == ViewIds.ab_remove_songs_from_setlist)
        {
            // The last argument is the list type: 0 for setlists and 1 for collections, the same
            // values removeSongsFromList compares with getTypeId.
            removeSongsFromList(new ArrayList<Song>(selectedGroup.songs), libraryState.database.setlists, 0);
        }
        else if(id == ViewIds.ab_remove_songs_from_collection)
        {
            removeSongsFromList(new ArrayList<Song>(selectedGroup.songs), libraryState.database.collections, 1);

        }
        else if(id == ViewIds.ab_create_setlist_from_songs)
        {
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.setlist), Setlist.setlistTable, 0, new ArrayList<Song>(this.selectedGroup.songs));
        }
        else if(id == ViewIds.ab_create_collection_from_songs)
        {
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.collection), Collection.schema, 1, new ArrayList<Song>(this.selectedGroup.songs));
        }

        return false;
    }

    /**
     * Sort dialog for the group list. A choice is stored only when the method or the direction
     * differs: it goes into LibrarySettings and into default SharedPreferences under keys ending
     * in the sort-mode slot, for example sorting_method_2 for slot 2. Then the label and the list
     * are refreshed.
     */
    protected void showSortDialog()
    {
        final int library_mode = getGroupSortMode();
        SortGroupDialog dlg = new SortGroupDialog(mainActivity, LibrarySettings.sortingMethods[library_mode],
                LibrarySettings.groupAscending[library_mode],
                (new SortGroupDialog.SortDialogCallback() {
                    @Override
                    public void onSortSet(int sort_option, boolean ascending) {
                        if(sort_option != LibrarySettings.sortingMethods[library_mode] ||
                                LibrarySettings.groupAscending[library_mode] != ascending)
                        {
                            LibrarySettings.sortingMethods[library_mode] = sort_option;
                            LibrarySettings.groupAscending[library_mode] = ascending;
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                            edit.putInt("sorting_method_" + library_mode, sort_option);
                            edit.putBoolean("group_ascending_" + library_mode, ascending);
                            AppUtils.applyPreferences(edit);
                            updateSortMenu();
                            refreshList(false);
                        }
                    }
                }), ResourceIds.group_tab_sort_options);

        dlg.show();
    }

    @Override
    protected void onListItemClick(int position) {
        Object item = getItemAt(position);
        if(item == null && selectedGroup == null)
            return;

        if(selectedGroup == null) {
            SongList group = (SongList)item;

            if(LibrarySettings.skipOneSongGroups && group.songs.size() == 1)
                // go into this one song
                loadSong(group.songs.get(0));
            else
                openGroup(group);
        }
        else
            loadSong(item);
    }

    /**
     * Changes the open group's own sort. The new values are set on the group at once and written
     * with updateSortFields through the layout engine's execute. The result comes back through
     * runOnUiThread, which either refreshes the header and list, or shows an error and puts the
     * old values back.
     */
    protected void showGroupSortDialog()
    {
        final Activity main_activity = this.mainActivity;
        final SongList group = selectedGroup;
        int sort_order = group.sortOrder;
        SortGroupDialog dlg = new SortGroupDialog(mainActivity, sort_order, group.ascending, (new SortGroupDialog.SortDialogCallback() {
            @Override
            public void onSortSet(int sort_option, boolean ascending) {
                if(sort_option != group.sortOrder || ascending != group.ascending)
                {
                    // The old values are captured before the change so that a failed database
                    // write can restore them.
                    final int old_sort_order = group.sortOrder;
                    final boolean old_ascending = group.ascending;

                    group.sortOrder = sort_option;
                    group.ascending = ascending;
                    // write this back to the group
                    libraryState.layoutEngine.execute(() -> {
                        // With no database loaded, the write is skipped and the path counts as
                        // success.
                        if(libraryState.database != null && !libraryState.database.updateSortFields(group, group.getTypeInfo()))
                        {

                            main_activity.runOnUiThread(() -> {
                                AppUtils.showMessageDialog(main_activity, main_activity.getString(
                                        StringResourceIds.db_update_failed));
                                group.sortOrder = old_sort_order;
                                group.ascending = old_ascending;
                            });
                        }
                        else
                        {
                            main_activity.runOnUiThread(() ->
                            {
                                updateGroupHeader(group);
                                refreshList(false);
                            });
                        }
                    }, true);
                }
            }
        }), ResourceIds.group_sort_options);

        dlg.show();
    }

    /**
     * Returns the item at a row of the list in view: a Song inside a group, a SongList on the
     * group list, or null for a row with no item.
     */
    protected Object getItemAt(int position) {
        return this.getItemForGroup(selectedGroup, position);
    }

    /**
     * Runs an action-mode item for the groups in selectedGroups. Edit, copy and rename use the
     * first group. Delete confirms for one group or for all, depending on the checked count in
     * pendingAction. The export ids write a text song list, and any other id pools the songs of
     * every checked group.
     */
    protected void handleGroupAction(int id)
    {
        if(id == ViewIds.ab_edit_group) {
            showGroupInfo(this.selectedGroups.get(0));
        }
        else if(id == ViewIds.ab_copy_group) {
            copyGroup();
        }
        else if(id == ViewIds.ab_rename_group)
        {
            final SongList group = this.selectedGroups.get(0);
            final String title = getTitleText();

            GroupDialogs.renameGroup(mainActivity, libraryState.database, group, title, () -> refreshList(true));
        }
        else if(id == ViewIds.ab_delete_group) {
            final SongList group = this.selectedGroups.get(0);
            final LibraryGroupPage host = this;

            if(this.pendingAction == 1) {
                GroupDialogs.confirmDeleteGroup(mainActivity, group, getTitleText(),
                        () -> {
                    host.deleteGroup();
                    libraryState.viewController.refresh(false);
                }, libraryState.database);
            }
            else if(this.pendingAction > 1) {
                GroupDialogs.confirmDeleteGroups(mainActivity, this.selectedGroups,
                        () -> {
                    host.deleteGroups();
                    libraryState.viewController.refresh(false);
                }, libraryState.database);
            }
        }
        else if(id == ViewIds.ab_gen_song_list_local ||
                id == ViewIds.ab_gen_song_list_dropbox ||
                id == ViewIds.ab_gen_song_list_drive ||
                id == ViewIds.ab_gen_song_list_onedrive) {
            // Works on a copy of selectedGroups. Song data is loaded for unlocked songs before the
            // text is built, and the file is named after the first group, so a group named Gig
            // gives Gig.txt.
            final ArrayList<SongList> n_list = new ArrayList<SongList>(selectedGroups);
            for(SongList list : n_list) {
                // A setlist's notes, which the share format's %SETLIST_NOTES% reads, are loaded with its songs' data.
                if(list instanceof Setlist && ((Setlist)list).songStyles == null)
                    libraryState.database.loadSetlistSongNotes((Setlist)list);
                for(Song song : list.songs)
                {
                    if(!song.locked)
                        libraryState.database.loadSongData(song);
                }
            }

            String list_text = SongListExporter.buildSongListText(mainActivity, n_list);
            String filename = n_list.get(0).toString() + ".txt";
            final int export_mode = getExportMode(id);

            controller.selectExportFolder(list_text, filename, export_mode);
        }
        else {
            // Songs from all checked groups are joined in order, so a song that belongs to two
            // checked groups appears twice.
            ArrayList<Song> songs = new ArrayList<Song>();
            for(SongList list : selectedGroups)
                songs.addAll(list.songs);

            if(id == ViewIds.ab_add_songs_to_setlist)
            {
                showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_setlist_title, libraryState.database.setlists);
            }
            else if(id == ViewIds.ab_add_songs_to_collection)
            {
                showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_collection_title, libraryState.database.collections);
            }
            else if(id == ViewIds.ab_remove_songs_from_setlist)
            {
                removeSongsFromList(songs, libraryState.database.setlists, 0);
            }
            else if(id == ViewIds.ab_remove_songs_from_collection)
            {
                removeSongsFromList(songs, libraryState.database.collections, 1);
            }
            else if(id == ViewIds.ab_create_setlist_from_songs)
            {
                showCreateNamedListDialog(mainActivity.getString(StringResourceIds.setlist), Setlist.setlistTable, 0, songs);
            }
            else if(id == ViewIds.ab_create_collection_from_songs)
            {
                showCreateNamedListDialog(mainActivity.getString(StringResourceIds.collection), Collection.schema, 1, songs);
            }
        }
    }

    @Override
    public void onSelectionChanged(boolean inSelectMode) {

        if(inSelectMode && selectedGroup != null)
        {
            libraryCountText.setVisibility(View.VISIBLE);
            mainActivity.getLibraryPanel().setTitle("");
            if(mainActivity.getLibraryPanel().isTitleVisible())
            {
                mainActivity.getLibraryPanel().setTitleVisible(false);
            }
        }
        else if(!inSelectMode && selectedGroup != null)
        {
            libraryCountText.setVisibility(View.GONE);
            mainActivity.getLibraryPanel().setTitle(selectedGroup.toString() + " (" + this.selectedPosition + ")");
            if(!mainActivity.getLibraryPanel().isTitleVisible())
            {
                mainActivity.getLibraryPanel().setTitleVisible(true);
            }
        }
        else {
            libraryCountText.setVisibility(View.GONE);
            mainActivity.getLibraryPanel().setTitle("");
            if(mainActivity.getLibraryPanel().isTitleVisible())
            {
                mainActivity.getLibraryPanel().setTitleVisible(false);
            }
        }
    }

    /**
     * Reloads the list in view and returns its item count, which is also kept in selectedPosition
     * for the titles. The random pools and forceReload are reset on every call, and keep_position
     * restores the first visible row after the reload.
     */
    @Override
    public int refreshList(boolean keep_position)
    {
        if(actionMenu != null)
        {
            mainActivity.getLibraryPanel().setTitle("");
        }
        randomPool = null;
        groupRandomPool = null;
        forceReload = false;
        if(selectedGroup == null)
            savedGroupPosition = -1;

        ListView use_list = selectedGroup == null ? groupListView : libraryListView;
		// The scroll position is read before the adapters are replaced.
		int position = keep_position && use_list != null ? use_list.getFirstVisiblePosition() : -1;
        int previous_position = selectedPosition;

        selectedPosition = 0;
        if(selectedGroup == null) {

            selectedPosition = loadGroupList();
            lastLibraryCount = selectedPosition;

            libraryCountText.setVisibility(View.GONE);
            mainActivity.getLibraryPanel().setTitle("");
            // The tab title is updated only when the group count changed, for example after a
            // group is added or deleted.
            if(previous_position != selectedPosition)
                controller.libraryTabs.updateTabTitle(this, (int)selectedPosition, this.getItemCount());
        }
        else {
            // A dual-page layout shows the count in libraryCountText instead of the panel title.
            // The layout engine's isReversed decides this; when there is no engine, landscape
            // orientation decides it.
            boolean is_dual_page = false;
            SheetController layout_engine = libraryState.layoutEngine;
            if(layout_engine != null)
                is_dual_page = layout_engine.isReversed();
            else
                is_dual_page = mainActivity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;

            selectedPosition = loadSongList();
            libraryCountText.setVisibility(is_dual_page ? View.VISIBLE : View.GONE);
            int ttl_count = getItemCount();

            // With 12 items in total and 12 loaded, the title reads Name (12); if 8 of the 12
            // load, it reads Name (8/12).
            String text = (ttl_count == selectedPosition) ? selectedGroup.toString() +
                    " (" + selectedPosition + ")" :
                    selectedGroup.toString() + " (" + (int)selectedPosition +
                            "/" + (int)ttl_count + ")";
            libraryCountText.setText(text);
            if(!is_dual_page) {
                mainActivity.getLibraryPanel().setTitle(text);
                if(!mainActivity.getLibraryPanel().isTitleVisible())
                {
                    mainActivity.getLibraryPanel().setTitleVisible(true);
                }
            }
            else
            {
                mainActivity.getLibraryPanel().setTitle("");
                if(mainActivity.getLibraryPanel().isTitleVisible())
                {
                    mainActivity.getLibraryPanel().setTitleVisible(false);
                }
            }
        }

        if(keep_position && position >= 0)
		{
			use_list.setSelectionFromTop(position, 0);
		}

        return selectedPosition;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser == false) {
            resetView();
        }
        else {
            if(editMenuItem != null && !editMenuItem.isVisible())
                editMenuItem.show();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean handleMissingLibrary() {
        return selectedGroup != null;
    }

    @Override
    protected void restoreActionTitle()
    {
        if(inSelectMode)
        {
            String title = selectedGroup != null ? selectedGroup.toString() + " (" + selectedPosition + ")" : "";
            mainActivity.getLibraryPanel().setTitle(title);
            mainActivity.getLibraryPanel().setTitleVisible(savedTitleFlag);
            inSelectMode = false;
        }
    }

    @Override
    public void resetSelection()
    {
        if(selectedGroup != null)
            setUserVisibleHint(false);

        super.resetSelection();

        savedGroupPosition = -1;
        lastLibraryCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(position);
    }

    @Override
    SelectableListAdapter getActionMode() {
        return selectedGroup == null ? groupAdapter : libraryAdapter;
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.library_group_layout;
    }

    @Override
    public int getListViewId() {
        return ViewIds.groupListView;
    }

    @Override
    protected void setupAdapter()
    {
        groupListView = listView;

        groupAlphabetScroller = new AlphabetListHandler((ListView)rootView.findViewById(ViewIds.groupAlphabetView),
                                                null, this, true);


        libraryListView = (ListView)rootView.findViewById(ViewIds.libraryListView);
        libraryAlphabetScroller = new AlphabetListHandler((ListView)rootView.findViewById(ViewIds.libraryAlphabetView),
                                null, this, true);

        libraryGestureDetector = new GestureDetector(mainActivity, new SwipeGestureListener(libraryListView));
        libraryListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(position));
        // A long click starts select mode only when no action menu is open; otherwise false is
        // returned and the long click is not consumed.
        libraryListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if(actionMenu == null)
            {
                onListItemLongClick(libraryListView, position);
                return true;
            }
            return false;
        });
        // The gesture detector sees every touch, and its result decides whether the list still
        // receives the event.
        libraryListView.setOnTouchListener((v, event) -> libraryGestureDetector.onTouchEvent(event));
        libraryCountText = rootView.findViewById(ViewIds.libraryText);

        if(LibrarySettings.leftHandAlphabetList)
        {
            LinearLayout layout = (LinearLayout)rootView.findViewById(ViewIds.groupListLayout);
            layout.removeView(groupAlphabetScroller.listView);
            layout.addView(groupAlphabetScroller.listView, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)libraryAlphabetScroller.listView.getLayoutParams();
            // addRule with 0 removes a rule, so each view drops its right-side anchoring before
            // taking the left one.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params = (RelativeLayout.LayoutParams)libraryCountText.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.RIGHT_OF, ViewIds.libraryAlphabetView);
            params = (RelativeLayout.LayoutParams)libraryListView.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.RIGHT_OF, ViewIds.libraryAlphabetView);
        }

        flipper = (ViewSwitcher)rootView.findViewById(ViewIds.flipper);
        inAnimationLeft = AnimationUtils.loadAnimation(mainActivity,  AnimRes.in_from_left);
        inAnimationRight = AnimationUtils.loadAnimation(mainActivity,  AnimRes.in_from_right);
        outAnimationLeft = AnimationUtils.loadAnimation(mainActivity,  AnimRes.out_to_left);
        outAnimationRight = AnimationUtils.loadAnimation(mainActivity,  AnimRes.out_to_right);

        flipper.setInAnimation(inAnimationRight);
        flipper.setOutAnimation(outAnimationLeft);
        // The group alphabet column starts visible only for sort method 0, the same rule
        // updateSortMenu applies.
        int library_sort_mode = getGroupSortMode();
        int sort_mode = LibrarySettings.sortingMethods[library_sort_mode];
        groupAlphabetScroller.listView.setVisibility(sort_mode == 0 ? View.VISIBLE : View.GONE);

    }

    @Override
    public boolean hasItems() {
        // check to see if there something selected
        if(inSelectMode)
        {
            this.restoreActionTitle();
            return true;
        }
        else if(selectedGroup != null)
        {
            selectedGroup = null;
            onGroupChanged();

            // savedGroupPosition must be read before refreshList, which resets it to -1 now that
            // no group is open.
            int position = savedGroupPosition;

            refreshList(false);

            //scroll to this position
            if(position >= 0 && position < groupListView.getCount())
                groupListView.setSelectionFromTop(position, 0);

            flipper.setInAnimation(inAnimationLeft);
            flipper.setOutAnimation(outAnimationRight);
            flipper.showPrevious();
            controller.updatePreviousButton();
            updateMenuItems();
            return true;
        }

        return false;
    }

    @Override
    protected void setupQuickImportItem(ActionMenu menu)
    {
        editMenuItem = menu.findItem(ViewIds.ab_edit);

        addToSetlistMenuItem = menu.findItem(ViewIds.ab_add_songs_to_setlist);
        addToCollectionMenuItem = menu.findItem(ViewIds.ab_add_songs_to_collection);
        removeFromSetlistMenuItem = menu.findItem(ViewIds.ab_remove_songs_from_setlist);
        removeFromCollectionMenuItem = menu.findItem(ViewIds.ab_remove_songs_from_collection);
        createSetlistMenuItem = menu.findItem(ViewIds.ab_create_setlist_from_songs);
        exportGroupMenuItem = menu.findItem(ViewIds.ab_create_collection_from_songs);

        super.setupQuickImportItem(menu);
    }

    protected void updateMenuVisibility(ActionMenu menu)
    {
        setGroupMenuState(menu, pendingAction);
    }

    /**
     * Opens a group. It clears the search text, makes the group current, loads its songs, slides
     * the switcher forward and shows the group menu items. The group list's first visible row is
     * read before refreshList and saved after it, so hasItems can return to it.
     */
    protected void openGroup(SongList group)
    {
        if(libraryState.viewController != null)
            libraryState.viewController.clearSearchText();

        if(lastOpenedGroup != selectedGroup)
            randomPool = null;
        selectedGroup = group;

        onGroupChanged();
        // save the position to get back to it
        int position = groupListView.getFirstVisiblePosition();

        // refresh the library list
        refreshList(false);

        // set the position
        savedGroupPosition = position;
        controller.updatePreviousButton();

        flipper.setInAnimation(inAnimationRight);
        flipper.setOutAnimation(outAnimationLeft);
        flipper.showNext();

        lastOpenedGroup = selectedGroup;

        refreshMenus();

    }
    /**
     * Sets the sort item's label and icon from the group's sortOrder: 0 manual, 1 A-Z, 2 shuffle,
     * 3 date created, 4 date modified. Any other value leaves the item as it was. The library
     * alphabet shows only for A-Z, and reshuffle and save order only for shuffle.
     */
    protected void updateGroupHeader(SongList group)
    {
        Resources res = mainActivity.getResources();

        switch(group.sortOrder)
        {
            case 0:
                sortMenuItem.setLabel(res.getString(StringResourceIds.sort_manual));
                sortMenuItem.setIcon(res.getDrawable(DrawableIds.sort_manual));
                break;
            case 1:
                sortMenuItem.setLabel(res.getString(StringResourceIds.sort_az));
                sortMenuItem.setIcon((Drawable)null);
                break;
            case 2:
                sortMenuItem.setLabel(res.getString(StringResourceIds.sort_shuffle));
                sortMenuItem.setIcon(res.getDrawable(DrawableIds.sort_shuffle));
                break;
            case 3:
                sortMenuItem.setLabel(res.getString(StringResourceIds.sort_date_created));
                sortMenuItem.setIcon((Drawable)null);
                break;
            case 4:
                sortMenuItem.setLabel(res.getString(StringResourceIds.sort_date_modified));
                sortMenuItem.setIcon((Drawable)null);
                break;
        }
        onGroupChanged();

        libraryAlphabetScroller.listView.setVisibility(group.sortOrder == 1 ? View.VISIBLE : View.GONE);

        if(group.sortOrder == 2)
        {
            reshuffleMenuItem.show();
            saveOrderMenuItem.show();
        }
        else
        {
            reshuffleMenuItem.hide();
            saveOrderMenuItem.hide();
        }
    }

    @Override
    public boolean filterItem(ActionBarItem actionBarItem) {
        int id = actionBarItem.getId();
        if(id == ViewIds.ab_sort)
        {
            // show the sort dialog
            if(selectedGroup != null)
                showGroupSortDialog();
            else
                showSortDialog();

            return true;
        }
        else if(id == ViewIds.ab_reshuffle)
        {
            // reshuffle the songs list
            if(selectedGroup != null)
            {
                // When the reshuffled group is the setlist the layout engine is showing, the
                // engine releases its native memory and the forward button is enabled.
                selectedGroup.shuffle();
                if(selectedGroup instanceof Setlist)
                {
                    Setlist setlist = (Setlist)selectedGroup;
                    SheetController layout_engine = libraryState.layoutEngine;
                    if(layout_engine.getSongBook() == setlist)
                    {
                        layout_engine.releaseNativeMemory();
                        controller.enableForwardButton();
                    }
                }
            }

            refreshList(false);
            return true;
        }
        else if(id == ViewIds.ab_save_order)
        {
            // Save order asks for confirmation first. It then makes the shuffled order the stored
            // one by replacing songs with shuffledSongs and saving the group, and shows a dialog
            // on failure or a toast on success.
            AppUtils.showOkCancelDialog(mainActivity, mainActivity.getString(StringResourceIds.group_confirm_order_save), (dialog, which) ->
                    {
                        if(selectedGroup != null)
                        {
                            selectedGroup.songs.clear();
                            selectedGroup.songs.addAll(selectedGroup.shuffledSongs);
                            if(!libraryState.database.saveItem(selectedGroup))
                                AppUtils.showFormattedDialog(mainActivity, StringResourceIds.db_update_failed);
                            else
                            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.group_order_updated));

                            if(selectedGroup instanceof Setlist)
                            {
                                Setlist setlist = (Setlist)selectedGroup;
                                SheetController layout_engine = libraryState.layoutEngine;
                                if(layout_engine.getSongBook() == setlist)
                                {
                                    layout_engine.releaseNativeMemory();
                                    controller.enableForwardButton();
                                }
                            }
                        }
                    }, null);
            return true;
        }

        return super.filterItem(actionBarItem);
    }

    public void showGroupInfo(SongList group)
    {
        GroupDialogs.openGroupEditor(mainActivity, group.getTypeId(), group.id);
    }

    /**
     * Removes songs from the open group. Type 0 groups, which removeSongsFromList treats as
     * Setlists, go through that method. Other groups have their songs removed one at a time in the
     * database, stopping at the first failure with an error toast and no success message.
     */
    protected void removeSongsFromGroup(ArrayList<Song> with_songs)
    {
        if(selectedGroup == null)
            return;

        if(selectedGroup.getTypeId() == 0) {

            removeSongsFromList(with_songs, libraryState.database.setlists, 0);
        }
        else
        {
            int total = 0;
            for(Song song : with_songs)
            {
                // The position passed for each song is the first index of that song in the group.
                int position = selectedGroup.songs.indexOf(song);
                total++;
                if(!libraryState.database.removeSongFromItem(selectedGroup, song, position, false))
                {
                    AppUtils.makeCenteredToast(mainActivity, mainActivity.getString(StringResourceIds.remove_song_db_error,
                            selectedGroup.getTitle(mainActivity)), Toast.LENGTH_LONG);
                    return;
                }
            }
            mainActivity.getMainController().clearTabSelection();
            // Chooses the singular or plural message by count. total counts every song tried,
            // which is all of them when no failure returned early.
            if(total == 1)
                AppUtils.makeCenteredToast(mainActivity, mainActivity.getString(StringResourceIds.removed_song_from_group_successful,
                        total, selectedGroup.getTitle(mainActivity), selectedGroup.toString()), Toast.LENGTH_LONG );
            else
                AppUtils.makeCenteredToast(mainActivity, mainActivity.getString(StringResourceIds.removed_songs_from_group_successful,
                        total, selectedGroup.getTitle(mainActivity), selectedGroup.toString()), Toast.LENGTH_LONG );
        }
    }

    /**
     * Group-list counterpart of loadSongsByDateModified. It stamps and sorts groups by
     * modifiedTime, reads the direction from the group sort-mode slot, and installs a flat adapter
     * on the group list without feeding the alphabet scroller.
     */
    protected int loadSongsByLastUsed(SectionedListBuilder builder)
    {
        ArrayList<SongEntry> items = builder.items;
        builder.items = null;

        Date n_date = new Date();
        int sort_mode = getGroupSortMode();
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        for(SongEntry entry : items)
        {
            SongList song = (SongList)entry.getSong();
            if(song == null)
                continue;

            n_date.setTime(song.modifiedTime);
            entry.title = sdf.format(n_date).concat(entry.title);
        }

        // now sort by date modified
        Collections.sort(items, (entry, entry2) -> {
            SongList song = (SongList)entry.getSong();
            SongList song2 = (SongList)entry2.getSong();

            // The direction is read again for each comparison, from the same setting for the whole
            // sort.
            final boolean ascending = LibrarySettings.groupAscending[sort_mode];

            if(song == null)
                return 1;
            if(song2 == null)
                return -1;

            long d1 = song.modifiedTime, d2 = song2.modifiedTime;
            if(d1 == d2)
                return 0;
            else if(d1 < d2)
                return -1 * -1 * (ascending ? 1 : -1);
            else if(d1 > d2)
                return 1 * -1 * (ascending ? 1 : -1);
            else
                return 0;

        });
        ComplexListAdapter adapter = new ComplexListAdapter(mainActivity,
                items, LibrarySettings.libraryTextSize);
        groupAdapter = adapter;
        listView.setAdapter(adapter);
        return items.size();
    }

    /**
     * Looks up the entry at a row in the song list when group is given, and in the group list
     * otherwise; a sectioned adapter maps the row itself. Returns the entry's item, or null when
     * the entry has none.
     */
    protected Object getItemForGroup(SongList group, int position)
    {
        SongEntry entry = null;

        if(group != null) {
            ListAdapter adapter = libraryListView.getAdapter();
            if(adapter instanceof SectionedListAdapter)
                entry = ((SectionedListAdapter)adapter).getItemAt(position);
            else
                entry = (SongEntry)adapter.getItem(position);
        }
        else {
            ListAdapter adapter = groupListView.getAdapter();
            if(adapter instanceof SectionedListAdapter)
                entry = ((SectionedListAdapter)adapter).getItemAt(position);
            else
                entry = (SongEntry)adapter.getItem(position);
        }

        Object song = entry != null ? entry.getSong() : null;
        return song;
    }

    @Override
    public void onSelectionChanged() {
        pendingAction = selectedPosition;
        mainActivity.getLibraryPanel().setTitle(String.valueOf(pendingAction));
        if(selectedGroup != null)
        {
            ArrayList<SongEntry> entries = libraryAdapter.getSelectedItems();
            selectedSongs.clear();
            for(SongEntry entry : entries)
            {
                if(entry.song != null)
                    selectedSongs.add((Song)entry.song);
            }
            // The context menu gets a single song only when exactly one item is checked.
            configureContextMenu(actionMenu, pendingAction > 1 ? null : selectedSongs.get(0), pendingAction);
        }
        else
        {
            ArrayList<SongEntry> entries = groupAdapter.getSelectedItems();
            selectedGroups.clear();
            for(SongEntry entry : entries)
            {
                if(entry.song != null)
                    selectedGroups.add((SongList)entry.song);
            }
            updateMenuVisibility(actionMenu);
        }
    }

    @Override
    public boolean filterMenu(ActionMenu menu) {
        menu.inflate(MenuResources.ab_library_group_song_menu);
        if(mainActivity != null && quickImportItem == null)
            setupQuickImportItem(mainActivity.getActionMode());

        sortMenuItem = menu.findItem(ViewIds.ab_sort);
        reshuffleMenuItem = menu.findItem(ViewIds.ab_reshuffle);
        saveOrderMenuItem = menu.findItem(ViewIds.ab_save_order);
        reshuffleMenuItem.hide();
        saveOrderMenuItem.hide();
        updateSortMenu();
        return true;
    }

    @Override
    public int getSongIndex(Song song) {
        if(selectedGroup != null && libraryAdapter != null)
        {
            int size = libraryAdapter.items.size();
            for(int index = 0; index < size; index++)
            {
                if(libraryAdapter.items.get(index).song == song)
                    return index;
            }
        }
        return -1;
    }

    @Override
    public Song getSongAt(int position) {
        if(selectedGroup != null && libraryAdapter != null)
        {
            SongEntry entry = libraryAdapter.items.get(position);
            if(entry != null && entry.song != null)
            {
                Song current = (Song)entry.song;
                int size = libraryAdapter.items.size();
                // search after the position first, then wrap around to the start
                for(int index = position + 1; index < size; index++)
                {
                    Sortable next = libraryAdapter.items.get(index).song;
                    if(next != null && next != current)
                        return (Song)next;
                }
                for(int index = 0; index < position; index++)
                {
                    Sortable next = libraryAdapter.items.get(index).song;
                    if(next != null && next != current)
                        return (Song)next;
                }
            }
        }
        return null;
    }

    @Override
    protected void onListItemLongClick(ListView list, int position) {
        if(list == groupListView)
        {
            SelectableListAdapter adapter = (SelectableListAdapter)groupListView.getAdapter();
            if(adapter instanceof SectionedListAdapter && getItemAt(position) == null)
                return;

            mainActivity.getLibraryPanel().enterCab(new GroupActionMenuListener(this, adapter, position));
        }
        else if(list == libraryListView)
        {
            ListAdapter adapter = libraryListView.getAdapter();
            if(adapter instanceof SectionedListAdapter)
            {
                if(((SectionedListAdapter)adapter).getItemAt(position).song == null)
                    return;
            }
            else if(((SongEntry)((ComplexListAdapter)adapter).getItem(position)).getSong() == null)
                return;

            mainActivity.getLibraryPanel().enterCab(new GroupSongMenuCallback(this, position));
        }
    }

    @Override
    public void onSongSelectedHandler(SongList group, int id, Song song) {
        if(id == ViewIds.ab_remove)
        {
            ArrayList<Song> songs = new ArrayList<Song>();
            songs.add(song);
            removeSongsFromGroup(songs);
        }
        else
            super.onSongSelectedHandler(selectedGroup, id, song);
    }

    @Override
    public void handleSongsMenuAction(SongList group, int id, ArrayList<Song> songs) {
        if(id == ViewIds.ab_remove)
            removeSongsFromGroup(songs);
        else
            super.handleSongsMenuAction(group, id, songs);
    }

    @Override
    public void onItemToggled(SongEntry item, int position, boolean isChecked) {
        if(isChecked)
            pendingAction++;
        else
            pendingAction--;

        if(item.song == null)
            return;

        mainActivity.getLibraryPanel().setTitle(String.valueOf(pendingAction));
        if(pendingAction == 0) {
            mainActivity.getLibraryPanel().setTitle("");
        }
        else {
            if(selectedGroup != null && item.song instanceof Song) {
                Song song = (Song)item.song;
                if(!isChecked)
                    selectedSongs.remove(song);
                else
                    selectedSongs.add(song);

                configureContextMenu(actionMenu, pendingAction > 1 ? null : (Song)item.song, pendingAction);
            }
            else if(item.song instanceof SongList) {
                SongList group = (SongList)item.song;
                if(!isChecked)
                    selectedGroups.remove(group);
                else
                    selectedGroups.add(group);
                updateMenuVisibility(actionMenu);
            }
        }


    }

    /**
     * Edit, copy and rename act on one group, so they are enabled only when exactly one group is
     * checked; with 0 or 2 checks they are disabled.
     */
    static void setGroupMenuState(ActionMenu actionMenu, int checks)
    {
        actionMenu.findItem(ViewIds.ab_edit_group).setEnabled(checks == 1);
        actionMenu.findItem(ViewIds.ab_copy_group).setEnabled(checks == 1);
        actionMenu.findItem(ViewIds.ab_rename_group).setEnabled(checks == 1);

        // need to refresh the layout after changing the state of items
        actionMenu.getMenuView().refresh();
    }


    /**
     * Stamps group titles with createdTime and sorts them with the same rules for null entries and
     * direction as the song date loaders, then installs a flat adapter on the group list.
     */
    protected int loadGroupsByDateAdded(SectionedListBuilder builder)
    {
        ArrayList<SongEntry> items = builder.items;
        builder.items = null;

        Date n_date = new Date();
        int sort_mode = getGroupSortMode();
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        for(SongEntry entry : items)
        {
            SongList song = (SongList)entry.getSong();
            if(song == null)
                continue;

            n_date.setTime(song.createdTime);
            entry.title = sdf.format(n_date).concat(entry.title);
        }

        // now sort by date created
        Collections.sort(items, (entry, entry2) -> {
            SongList song = (SongList)entry.getSong();
            SongList song2 = (SongList)entry2.getSong();

            if(song == null)
                return 1;
            if(song2 == null)
                return -1;

            long d1 = song.createdTime, d2 = song2.createdTime;
            if(d1 == d2)
                return 0;
            else if(d1 < d2)
                return -1 * -1 * (LibrarySettings.groupAscending[sort_mode] ? 1 : -1);
            else
                return 1 * -1 * (LibrarySettings.groupAscending[sort_mode] ? 1 : -1);

        });
        ComplexListAdapter adapter = new ComplexListAdapter(mainActivity,
                items, LibrarySettings.libraryTextSize);
        groupAdapter = adapter;
        listView.setAdapter(adapter);
        return items.size();
    }

    @Override
    public void removeSongsFromList(ArrayList<Song> songs,
                                            ArrayList<? extends SongList> lists,
                                                int type)
    {
        if(selectedGroup == null || selectedGroup.getTypeId() != type)
        {
            super.removeSongsFromList(songs, lists, type);
        }
        else
        {
            // remove each of these songs
            SongList group_orig = this.selectedGroup;
            IntList indices = new IntList(songs.size());
            // In a non-manual order, the displayed order differs from the stored one, so positions
            // come from indexOf, which gives the first occurrence of each song.
            if(selectedGroup.sortOrder != 0) {
                for(Song song : songs) {
                    int index = group_orig.songs.indexOf(song);
                    indices.add(index);
                }
            }
            else
            {
                // In manual order, displayed rows map to stored positions, which also tells
                // duplicate songs apart. Row 0 holds no song, so ascending row 3 gives index 2.
                // Descending, with 4 rows [top, C, B, A], row 1 (C) gives 4 - 1 - 1 = 2.
                for(SongEntry selected : libraryAdapter.getSelectedItems()) {
                    int index = libraryAdapter.items.indexOf(selected);
                    index = selectedGroup.ascending ? index : libraryAdapter.getCount() - index;
                    indices.add(index - 1);
                }
            }

            indices.sort();
            indices.removeDuplicates();

            Setlist setlist = this.selectedGroup.getTypeId() == 0 ? (Setlist)this.selectedGroup : null;

            // Highest index first: removing index 1 before index 3 would shift the song at 3 down
            // to 2.
            for(int c = indices.size - 1; c >= 0; c--) {
                Song song = this.selectedGroup.removeSongAt(indices.values[c]);
                if(song != null && setlist != null) {
                    libraryState.database.removeSongFromSetlist(setlist, song);
                }
            }

            if(!libraryState.database.saveItem(this.selectedGroup)) {
                Toast t = Toaster.makeText(mainActivity, mainActivity.getString(StringResourceIds.remove_song_db_error,
                                group_orig.getTitle(mainActivity)), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0,0);
                t.show();
            }
            else {
                if(setlist != null && libraryState.layoutEngine != null &&
                        this.selectedGroup == libraryState.layoutEngine.getSongBook()) {
                    SheetController layout_engine = libraryState.layoutEngine;
                    if(songs.contains(layout_engine.getCurrentSong())) {
                        // the current song was removed, so reload
                        int index = Math.min(layout_engine.getCurrentSongIndex(),
                                this.selectedGroup.songs.size() - 1);
                        // With the current index at 4 and 3 songs left, reloading uses min(4, 2) =
                        // 2, the last song.
                        layout_engine.loadSong(setlist, index,
                                0);
                    }
                    else {
                        // need to update the song index pointer
                        int index = this.selectedGroup.songs.indexOf(layout_engine.getCurrentSong());
                        // The kept song's index moves down if songs before it were removed. The
                        // current sub-page is passed on unchanged.
                        layout_engine.loadSong(setlist, index, layout_engine.getCurrentSubPage());
                    }
                }
                controller.clearTabSelection();

                // The message uses the number of distinct positions removed.
                if(indices.size == 1)
                    AppUtils.makeCenteredToast(mainActivity, mainActivity.getString(StringResourceIds.removed_song_from_group_successful,
                            indices.size, group_orig.getTitle(mainActivity), group_orig.toString()), Toast.LENGTH_LONG );
                else
                    AppUtils.makeCenteredToast(mainActivity, mainActivity.getString(StringResourceIds.removed_songs_from_group_successful,
                            indices.size, group_orig.getTitle(mainActivity), group_orig.toString()), Toast.LENGTH_LONG );


            }
        }
    }

    @Override
    protected void loadSong(Object itemData) {
        if(itemData == null)
        {
            Setlist setlist = buildSetlistFromList();
            if(setlist.songs.size() > 0)
            {
                controller.displaySetlist(setlist, 0, 0);
            }
            else
            {
                AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.group_empty));
            }
            return;
        }

        Song song = (Song)itemData;
        // keep track of the song's position in the list
        controller.navigationList = getSelectedSongs();
        controller.navigationIndex =  controller.navigationList == null ? -1 : controller.navigationList.indexOf(song);
        controller.currentFilter = selectedGroup;
        // autoReloadLastPage reopens the song at its stored currentPage; otherwise the song opens
        // at page 0.
        if(LibrarySettings.autoReloadLastPage)
        {
            controller.displaySong(song, song.currentPage);
        }
        else
        {
            controller.displaySong(song,  0);
        }
    }

    @Override
    public void onLetterSelected(AlphabetListHandler handler, String letter) {
        char c = letter.charAt(0);

        // special case
        if(c == '?')
        {
            if(selectedGroup == null)
                pickRandomGroup(groupAdapter.items);
            else
            {
                if(selectedGroup.songs.size() > 0)
                {
                    pickRandomSong(libraryAdapter.items);
                }
            }

            return;
        }

        int position = -1;
        ListView list_view = selectedGroup == null ? groupListView : libraryListView;
        ListAdapter adapter = list_view.getAdapter();

        if(adapter instanceof ComplexListAdapter)
        {
            ComplexListAdapter complex_adapter = (ComplexListAdapter)adapter;
            int count = list_view.getCount();
            // A one-character key is compared with each row's section letter, and a longer key
            // with its short section key, ignoring case.
            if(letter.length() == 1) {
                // find the first song
                for(int index = 0; index < count; index++)
                {
                    String letter2 = ((SongEntry)complex_adapter.getItem(index)).getSectionLetter();
                    if(letter2.charAt(0) == c)
                    {
                        position = index;
                        break;
                    }
                }
            }
            else
            {
                for(int index = 0; index < count; index++)
                {
                    String letter2 = ((SongEntry)complex_adapter.getItem(index)).getShortSectionKey();
                    if(letter.equalsIgnoreCase(letter2))
                    {
                        position = index;
                        break;
                    }
                }
            }

            if(position < 0)
                return;
        }
        else {
            // Sectioned adapters find the section themselves and need the direction the list was
            // built with: the group slot's setting, or the open group's ascending.
            boolean ascending = selectedGroup == null ?
                    LibrarySettings.groupAscending[getGroupSortMode()] : false;
            if(selectedGroup != null)
                ascending = selectedGroup.ascending;

            position = ((SectionedListAdapter)adapter).getSectionPosition(letter, ascending);
            if(position < 0)
                return;
        }

        // scroll to this section letter
        list_view.setSelectionFromTop(position, 0);

    }

    @Override
    public void onSongSelected(AlphabetListHandler handler, SongEntry item) {
        ListView list_view = selectedGroup == null ? groupListView : libraryListView;
        ListAdapter adapter = list_view.getAdapter();

        int position = 0;
        if(adapter instanceof ComplexListAdapter)
            position = ((ComplexListAdapter)adapter).items.indexOf(item);
        else
            position = ((SectionedListAdapter)adapter).items.indexOf(item);

        // scroll to this item
        list_view.setSelectionFromTop(position, 0);

    }

}
