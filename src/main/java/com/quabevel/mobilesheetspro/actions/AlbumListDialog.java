/*
 * Library page for albums, backed by the database's Book records. It supplies the title, sort
 * modes, create, delete, name check and item list that LibraryGroupPage works with, and refreshes
 * the list after each change.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class AlbumListDialog extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        // Returns an empty title while no activity is attached.
        Activity context = getActivity();

        return context != null ? context.getString(StringResourceIds.album) : "";
    }

    @Override
    protected int getLibrarySortMode() {
        return 3;
    }

    @Override
    protected int getGroupSortMode() {
        return 3;
    }

    @Override
    protected void deleteGroup()
    {
        // Deletes only the first selected group, then reports success or failure with its title
        // and name before refreshing.
        Book book = (Book)this.selectedGroups.get(0);
        boolean success = libraryState.database.deleteBook(book);

        AppUtils.showFormattedDialog(mainActivity, success ? StringResourceIds.delete_group_success :
                StringResourceIds.delete_group_failed, book.getTitle(mainActivity), book.name);
        refreshList(true);
    }

    @Override
    protected void deleteGroups()
    {
        // Deleting several albums goes through GroupDialogs, with a callback that deletes each
        // item as a Book.
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (db, item) -> libraryState.database.deleteBook((Book)item));

        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name)
    {
        return libraryState.database.addBook(name);
    }

    @Override
    public boolean isNameTaken(String name)
    {
        return libraryState.database.findItemByColumn(Book.schema, name, 3) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending)
    {
        return libraryState.viewController.buildAlbumItems(libraryState.database.books,
                ascending);
    }

    @Override
    public int getItemCount() {

        // Counts the open album's songs when one is selected, otherwise all albums, and returns 0
        // before the library state or its database exists.
        return selectedGroup != null ? selectedGroup.songs.size() :
                libraryState != null && libraryState.database != null ? libraryState.database.books.size() : 0;
    }

    @Override
    public boolean isMultiSelect()
    {
        return true;
    }
}
