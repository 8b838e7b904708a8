/*
 * Keeps the remove-songs box of SyncDeviceSettingsDialog in step with the selection of the spinner
 * it listens to.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.view.View;
import android.widget.AdapterView;

class SpinnerVisibilityListener implements AdapterView.OnItemSelectedListener {
    final SyncDeviceSettingsDialog owner;

    SpinnerVisibilityListener(SyncDeviceSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // Same rule as FolderSpinnerListener: the box hides when either this spinner or
        // mergeBehaviorSpinner is at position 2.
        owner.removeSongsBox.setVisibility(owner.mergeBehaviorSpinner.getSelectedItemPosition() == 2 || pos == 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
