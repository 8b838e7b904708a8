/*
 * Library page that lists source types as groups and manages them. It creates a source type by
 * name, checks a name against existing ones, and builds the sorted source-type list. It can delete
 * one or several selected entries, showing a result dialog for a single deletion. Every deletion
 * path ends with refreshList(true) so the list shows the change.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class SourceListFragment extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        return mainActivity.getString(StringResourceIds.source);
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected entry is deleted here; deleteGroups covers several, and the
        // dialog reports success or failure with the entry's title and name.
        SourceList sourceList = (SourceList) selectedGroups.get(0);
        if (libraryState.database.deleteItem(sourceList)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, sourceList.getTitle(mainActivity), sourceList.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, sourceList.getTitle(mainActivity), sourceList.name);
        }
        this.refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (db, item) -> libraryState.database.deleteItem((SourceList)item));
        this.refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addSourceType(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        return libraryState.database.findItemByColumn(SourceList.typeInfo, name, 6) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildSourceTypeItems(libraryState.database.sourceTypes,
                ascending);
    }

    @Override
    public int getItemCount() {
        // An open source type reports its song count; otherwise the count is the number of source
        // types, or 0 before the library exists.
        if (selectedGroup != null) {
            return selectedGroup.songs.size();
        }

        if (libraryState != null && libraryState.database != null) {
            return libraryState.database.sourceTypes.size();
        } else {
            return 0;
        }
    }

    @Override
    protected int getLibrarySortMode() {
        return 6;
    }

    @Override
    protected int getGroupSortMode() {
        return 6;
    }
}
