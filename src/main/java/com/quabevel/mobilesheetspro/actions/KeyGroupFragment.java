/*
 * Supplies the key-specific parts of a library group page: a title from a string resource,
 * deletion of one or several selected keys, creating a key by name, checking whether a name is
 * taken, and building the sectioned list from the database's key collection. Each delete path
 * shows or delegates its feedback and then calls refreshList(true), so the list matches the
 * database afterwards.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * This fragment provides a key group display.
 */
public class KeyGroupFragment extends LibraryGroupPage {
    @Override
    public String getTitleText() {
        String title = "";
        // The title is an empty string when getActivity() returns null.
        Activity activity = getActivity();

        if( activity != null ) {
            title = activity.getString(StringResourceIds.key);
        }

        return title;
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected group is deleted here, and the cast requires every selected
        // group on this page to be a Key.
        Key key = (Key) selectedGroups.get(0);
        if (libraryState.database.deleteKey(key)) {
            // The key's title and name are the format arguments of the success or failure dialog.
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, key.getTitle(mainActivity), key.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, key.getTitle(mainActivity), key.name);
        }

        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        // The callback ignores its db argument, deletes through libraryState.database, and reports
        // true whatever deleteKey returns.
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups, (db, obj) -> {
            Key k = (Key) obj;
            libraryState.database.deleteKey(k);
            return true;
        });

        // The refresh runs as soon as deleteItems returns.
        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addKey(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        // Any non-null match counts as taken.
        return libraryState.database.findItemByColumn(Key.columns, name, 5) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildKeyItems(libraryState.database.keys, ascending);
    }

    /**
     * Returns the song count of the open group if one is selected, otherwise the number of keys,
     * and 0 when libraryState or its database is null.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (selectedGroup != null) {
            count = selectedGroup.songs.size();
        } else if (libraryState != null && libraryState.database != null) {
            count = libraryState.database.keys.size();
        }

        return count;
    }

    @Override
    protected int getLibrarySortMode() {
        return 8;
    }

    @Override
    protected int getGroupSortMode() {
        return 5;
    }
}
