/*
 * Library page that lists genres as groups and manages them. It creates a genre by name, checks a
 * name against existing genres, and builds the sorted genre list. It can delete one or several
 * selected genres, showing a result dialog for a single deletion. Every deletion path ends with
 * refreshList(true) so the list shows the change.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class GenreListFragment extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        // Falls back to an empty title when the fragment is not attached to an activity, so no
        // string lookup runs without a context.
        Activity activity = getActivity();
        return (activity != null) ?
                activity.getString(StringResourceIds.genre) : "";
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected genre is deleted here, while deleteGroups handles several; the
        // dialog reports success or failure with the genre's title and name.
        Genre genre = (Genre) selectedGroups.get(0);
        if (libraryState.database.deleteItem(genre)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, genre
                    .getTitle(mainActivity), genre.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, genre
                    .getTitle(mainActivity), genre.name);
        }
        this.refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (db, item) -> libraryState.database.deleteItem((Genre)item));
        this.refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addGenre(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        return libraryState.database.findItemByColumn(Genre.schema, name, 4) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildGenreItems(libraryState.database.genres,
                ascending);
    }

    @Override
    public int getItemCount() {
        // While a genre is open the count is its songs; otherwise it is the number of genres, or 0
        // before the library is loaded.
        if (selectedGroup != null) {
            return selectedGroup.songs.size();
        }

        if (libraryState != null && libraryState.database != null) {
            return libraryState.database.genres.size();
        } else {
            return 0;
        }
    }

    @Override
    protected int getLibrarySortMode() {
        return 4;
    }

    @Override
    protected int getGroupSortMode() {
        return 4;
    }
}
