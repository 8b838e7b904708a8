/*
 * Shows or hides two option boxes of SyncDeviceSettingsDialog when the spinner it listens to
 * changes selection.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.view.View;
import android.widget.AdapterView;

class FolderSpinnerListener implements AdapterView.OnItemSelectedListener {
    final SyncDeviceSettingsDialog owner;
    FolderSpinnerListener(SyncDeviceSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // Positions 1 and 3 hide the add-new-songs box; every other position shows it.
        if (pos == 1 || pos == 3) {
            owner.addNewSongsBox.setVisibility(View.GONE);
        } else {
            owner.addNewSongsBox.setVisibility(View.VISIBLE);
        }

        // The remove-songs box depends on both spinners: it hides if either this spinner or
        // typeSpinner is at position 2.
        owner.removeSongsBox.setVisibility(pos == 2 || owner.typeSpinner.getSelectedItemPosition() == 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
