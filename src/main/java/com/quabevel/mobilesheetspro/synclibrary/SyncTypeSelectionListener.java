/*
 * Reacts to the folder settings dialog's sync type spinner. It hides remove-songs when either the
 * new type or the current merge behavior is at position 2, and shows it otherwise.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.view.View;
import android.widget.AdapterView;

class SyncTypeSelectionListener implements AdapterView.OnItemSelectedListener {
    final SyncToFolderSettingsDialog owner;
    SyncTypeSelectionListener(SyncToFolderSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        owner.removeSongsBox.setVisibility(owner.mergeBehaviorSpinner.getSelectedItemPosition() == 2 || position == 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
