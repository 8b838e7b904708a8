/*
 * Implements the composer library page for LibraryGroupPage. It supplies the title, two sort-mode
 * values, a duplicate-name check, and the database calls that add, delete and list composers.
 * Deleting one composer reports the result in a dialog and refreshes the list, and bulk deletion
 * passes each item to GroupDialogs.deleteItems. getItemCount gives the song count of an open
 * composer or otherwise the number of composers.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;

public class ComposerLibrary extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        Activity activity = getActivity();
        // If getActivity returns null, the title becomes an empty string instead of failing in
        // getString.
        return activity != null ? activity.getString(StringResourceIds.composer) : "";
    }

    @Override
    protected int getLibrarySortMode() {
        return 5;
    }

    @Override
    protected int getGroupSortMode() {
        // Unlike the other group pages shown, the library and group sort modes differ here: 5
        // versus 8.
        return 8;
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected entry is deleted, which requires a non-empty selection of
        // Composer objects.
        Composer selectedComposer = (Composer) selectedGroups.get(0);

        // The deleteComposer result selects the success or failure dialog, and each dialog is
        // formatted with the composer's title and name.
        if (libraryState.database.deleteComposer(selectedComposer)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, selectedComposer.getTitle(mainActivity), selectedComposer.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, selectedComposer.getTitle(mainActivity), selectedComposer.name);
        }

        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (SongDatabase db, SongList item) -> libraryState.database.deleteComposer((Composer) item));

        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addComposer(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        // The name counts as taken when findItemByColumn returns any existing composer row for it.
        return libraryState.database.findItemByColumn(Composer.schema, name, 8) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildComposerItems(libraryState.database.composers, ascending);
    }

    @Override
    public int getItemCount() {
        // An open composer counts its songs, otherwise the page counts all composers, and it
        // returns 0 without state or database.
        if (selectedGroup != null)
            return selectedGroup.songs.size();
        else if (libraryState != null && libraryState.database != null)
            return libraryState.database.composers.size();

        return 0;
    }
}
