/*
 * Implements the custom-group library page by filling the hooks of LibraryGroupPage with
 * custom-group database calls. The base page drives the flow, and this class supplies the title,
 * sort-mode values, naming check, creation, deletion and the sorted list of groups. Deleting one
 * group reports success or failure in a dialog and then refreshes the list. Bulk deletion hands
 * each item to GroupDialogs.deleteItems through a lambda.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;

public class CategoryLibrary extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        return LibrarySettings.customGroupName;
    }

    @Override
    protected int getLibrarySortMode() {
        return 7;
    }

    @Override
    protected int getGroupSortMode() {
        return 7;
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected group is deleted, so selectedGroups must hold at least one entry
        // and that entry must be a CustomGroup, or the get or the cast throws.
        CustomGroup deletingGroup = (CustomGroup) selectedGroups.get(0);

        // The boolean from deleteCustomGroup picks the success or failure text, and both dialogs
        // get the group's title and name as format arguments.
        if (libraryState.database.deleteCustomGroup(deletingGroup)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, deletingGroup.getTitle(mainActivity), deletingGroup.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, deletingGroup.getTitle(mainActivity), deletingGroup.name);
        }

        // The refresh runs whatever the outcome, so the list shows what the database now holds.
        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (SongDatabase db, SongList item) -> libraryState.database.deleteCustomGroup((CustomGroup)item));

        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addCustomGroup(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        // A non-null match from findItemByColumn means a custom group already uses this name, so
        // the caller can refuse it.
        return libraryState.database.findItemByColumn(CustomGroup.schema, name, 7) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildCustomGroupItems(libraryState.database.customGroups, ascending);
    }

    @Override
    public int getItemCount() {
        // An open group reports its song count, with no group open the page reports how many
        // custom groups exist, and it falls back to 0 when the state or database is null.
        if (selectedGroup != null)
            return selectedGroup.songs.size();
        else if (libraryState != null && libraryState.database != null)
            return libraryState.database.customGroups.size();

        return 0;
    }
}
