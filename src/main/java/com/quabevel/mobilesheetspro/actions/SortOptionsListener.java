/*
 * Applies the sort chosen in a SortDialog. A changed field or direction is stored in
 * LibrarySettings and written to the default shared preferences, then the title is updated and the
 * list refreshed; a format change only refreshes the list.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quabevel.mobilesheetspro.dialogs.SortDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class SortOptionsListener implements SortDialog.SortListener {
    final SongListFragment owner;

    SortOptionsListener(SongListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSortSelected(int whichSort, boolean ascending) {
        // Picking the current sort and direction again does nothing: no preferences are written
        // and no refresh happens.
        if (whichSort != LibrarySettings.sortSongsBy
                || LibrarySettings.sortSongsAscending != ascending) {
            LibrarySettings.sortSongsBy = whichSort;
            LibrarySettings.sortSongsAscending = ascending;

            //write out preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(owner.mainActivity).edit();
            editor.putInt("sort_songs_by", LibrarySettings.sortSongsBy);
            editor.putBoolean("sort_songs_ascending", LibrarySettings.sortSongsAscending);
            AppUtils.applyPreferences(editor);

            owner.updateSortTitle();
            owner.refreshList(false);
        }
    }

    @Override
    public void onSortFormatChanged() {
        //do simple refresh
        owner.refreshList(false);
    }
}
