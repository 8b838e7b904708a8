/*
 * Adapts the shared group page to collections. Name checks, creation and deletion call the
 * database's collection methods, and each deletion is followed by refreshList(true). getItemCount
 * reports either the songs of the selected collection or the number of all collections. Sorting
 * and multi-select come from constant overrides.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class CollectionGroupPage extends LibraryGroupPage {
    @Override
    protected int getGroupSortMode() {
        // Both sort-mode overrides return a fixed 1 instead of any stored setting.
        return 1;
    }

    @Override
    protected int getLibrarySortMode() {
        return 1;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public String getTitleText() {
        Activity activity = getActivity();
        // Falls back to an empty title while the fragment has no Activity, because the string
        // resource can't be resolved without one.
        return activity != null ? activity.getString(StringResourceIds.collection) : "";
    }

    @Override
    public boolean isNameTaken(String str) {
        // A name counts as taken whenever findItemByColumn returns any collection for str in
        // column 1.
        return this.libraryState.database.findItemByColumn(Collection.schema, str, 1) != null;
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected group is deleted here. The dialog text depends on the result of
        // deleteCollection, but both messages get the same title and id arguments.
        Collection collection = (Collection) this.selectedGroups.get(0);
        if (this.libraryState.database.deleteCollection(collection)) {
            AppUtils.showFormattedDialog(this.mainActivity, StringResourceIds.delete_group_success, collection.getTitle(this.mainActivity), collection.id);
        } else {
            AppUtils.showFormattedDialog(this.mainActivity, StringResourceIds.delete_group_failed, collection.getTitle(this.mainActivity), collection.id);
        }
        // The refresh runs whether or not the delete succeeded, and it keeps the scroll position.
        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        // GroupDialogs.deleteItems gets a callback that deletes one group at a time, cast to
        // Collection. The list is refreshed once the call returns.
        GroupDialogs.deleteItems(this.mainActivity, this.libraryState.database, this.selectedGroups,
                (database, group) -> this.libraryState.database.deleteCollection((Collection) group));
        refreshList(true);
    }

    @Override
    protected SongList createGroup(String str) {
        return this.libraryState.database.addCollection(str);
    }

    @Override
    public int getItemCount() {
        // With a collection open, the count is its number of songs. Otherwise it is the number of
        // collections, or 0 when the app state or its database is not available.
        SongList songList = this.selectedGroup;
        if (songList != null) {
            return songList.songs.size();
        }
        CoreApplication coreApplication = this.libraryState;
        return (coreApplication == null || coreApplication.database == null) ? 0 : coreApplication.database.collections.size();
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        CoreApplication coreApplication = this.libraryState;
        // Builds the sortable items from every collection in the database, in the direction passed
        // in.
        return coreApplication.viewController.buildCollectionItems(coreApplication.database.collections, ascending);
    }
}
