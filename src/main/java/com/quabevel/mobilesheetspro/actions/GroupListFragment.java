/*
 * Artist version of the library group page. It supplies the artist count or the selected artist's
 * song count, the artist sort data, and the artist create, delete and name-check calls that the
 * base page uses. Single and multiple deletes both report through dialogs and then refresh the
 * list.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;

public class GroupListFragment extends LibraryGroupPage {
    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public int getItemCount() {
        // With an artist open, the count is its songs; otherwise it is all artists, or 0 before
        // the state and database exist.
        if(selectedGroup != null)
            return selectedGroup.songs.size();
        else if(libraryState != null && libraryState.database != null)
            return libraryState.database.artists.size();

        return 0;
    }

    @Override
    public String getTitleText() {
        Activity a = getActivity();
        // Empty when the fragment has no activity.
        return a != null ? a.getString(StringResourceIds.artist) : "";
    }

    @Override
    protected int getGroupSortMode() {
        return 2;
    }

    @Override
    protected int getLibrarySortMode() {
        return 2;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildArtistItems(libraryState.database.artists, ascending);
    }

    @Override
    protected void deleteGroup() {
        // Uses only the first selected group, which must be an Artist.
        Artist artist = (Artist) selectedGroups.get(0);
        MainActivity act = mainActivity;
        if(libraryState.database.deleteArtist(artist)) {
            AppUtils.showFormattedDialog(act, StringResourceIds.delete_group_success, artist.getTitle(act), artist.name);
        }
        else {
            AppUtils.showFormattedDialog(act, StringResourceIds.delete_group_failed, artist.getTitle(act), artist.name);
        }
        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        // The lambda ignores its db argument and deletes through libraryState.database.
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (db, item) -> libraryState.database.deleteArtist((Artist) item));
        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addArtist(name);
    }

    @Override
    public boolean isNameTaken(String name) {
        // A name counts as taken when findItemByColumn finds any artist for it with column 2.
        return libraryState.database.findItemByColumn(Artist.schema, name, 2) != null;
    }
}
