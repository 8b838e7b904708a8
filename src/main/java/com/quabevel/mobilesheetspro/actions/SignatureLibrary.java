/*
 * Implements the signature library page by filling the LibraryGroupPage hooks with signature
 * database calls. Those hooks cover the title, sort modes, duplicate-name check, creation,
 * deletion and the sorted signature list. Deleting one signature shows the outcome in a dialog and
 * refreshes the list, and bulk deletion goes through GroupDialogs.deleteItems with a casting
 * lambda. getItemCount counts the songs of an open signature or, with none open, all signatures.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;

public class SignatureLibrary extends LibraryGroupPage {

    @Override
    public String getTitleText() {
        return mainActivity.getString(StringResourceIds.sig);
    }

    @Override
    protected int getLibrarySortMode() {
        return 9;
    }

    @Override
    protected int getGroupSortMode() {
        return 9;
    }

    @Override
    protected void deleteGroup() {
        // Only the first selected signature is deleted, so the selection must be non-empty and
        // hold Signature objects.
        Signature selectedSignature = (Signature) selectedGroups.get(0);

        // The deleteSignature result picks the success or failure dialog, and both show the
        // signature's title and name.
        if (libraryState.database.deleteSignature(selectedSignature)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, selectedSignature.getTitle(mainActivity), selectedSignature.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, selectedSignature.getTitle(mainActivity), selectedSignature.name);
        }

        // The list is refreshed whether or not the delete succeeded.
        refreshList(true);
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (SongDatabase db, SongList item) -> libraryState.database.deleteSignature((Signature) item));

        refreshList(true);
    }

    @Override
    protected SongList createGroup(String name) {
        return libraryState.database.addSignature(name);
    }

    @Override
    protected boolean isNameTaken(String name) {
        // Any existing row that findItemByColumn finds for this name makes the name unavailable.
        return libraryState.database.findItemByColumn(Signature.signatureTable, name, 9) != null;
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        return libraryState.viewController.buildSignatureItems(libraryState.database.signatures, ascending);
    }

    @Override
    public int getItemCount() {
        // An open signature counts its songs, otherwise the page counts all signatures, and it
        // returns 0 when the state or database is null.
        if (selectedGroup != null)
            return selectedGroup.songs.size();
        else if (libraryState != null && libraryState.database != null)
            return libraryState.database.signatures.size();

        return 0;
    }
}
