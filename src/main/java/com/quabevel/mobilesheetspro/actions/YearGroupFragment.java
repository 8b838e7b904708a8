/*
 * Supplies the year-specific parts of a library group page: a title from a string resource,
 * deletion of one or several selected years, creating a year by name, checking whether a name is
 * taken, and building the sectioned list from the database's year collection. Each delete path
 * calls refreshList(true) once it is done. This page also reports multi-select as on.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * This fragment provides a year group display.
 */
public class YearGroupFragment extends LibraryGroupPage {
    @Override
    public String getTitleText() {
        return mainActivity.getString(StringResourceIds.year);
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected group is deleted, and the cast requires the selected groups to
        // be Year objects.
        Year y = (Year) selectedGroups.get(0);
        if( libraryState.database.deleteYear(y) ) {
            AppUtils.showFormattedDialog(mainActivity,StringResourceIds.delete_group_success, y.getTitle(mainActivity), y.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity,StringResourceIds.delete_group_failed, y.getTitle(mainActivity), y.name);
        }

        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        // The callback deletes through libraryState.database rather than its db argument and
        // reports true whatever deleteYear returns.
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups, (db, obj) -> {
            Year y = (Year)obj;
            libraryState.database.deleteYear(y);
            return true;
        });

        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addYear(name);
    }

    @Override
    public boolean isNameTaken(String name) {
        // A non-null match means a year with this name already exists.
        return libraryState.database.findItemByColumn(Year.schema, name, 10) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildYearItems(libraryState.database.years, ascending);
    }

    /**
     * Returns the song count of the open group, otherwise the number of years, and 0 when
     * libraryState or its database is null.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if( selectedGroup != null ) {
            count = selectedGroup.songs.size();
        } else if( libraryState != null && libraryState.database != null ) {
            count = libraryState.database.years.size();
        }

        return count;
    }

    /**
     * Returns true unconditionally for this page.
     */
    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    protected int getLibrarySortMode() {
        return 10;
    }

    @Override
    protected int getGroupSortMode() {
        return 10;
    }
}
