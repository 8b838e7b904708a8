/*
 * Reacts to the folder settings dialog's merge behavior spinner by showing or hiding its
 * add-new-songs and remove-songs checkboxes. SyncTypeSelectionListener applies the same
 * remove-songs rule when the type spinner changes.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.view.View;
import android.widget.AdapterView;

class MergeBehaviorSelectionListener implements AdapterView.OnItemSelectedListener {
    MergeBehaviorSelectionListener(SyncToFolderSettingsDialog owner) {
        this.owner = owner;
    }

    final SyncToFolderSettingsDialog owner;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1 || position == 3)
            owner.addNewSongsBox.setVisibility(View.GONE);
        else
            owner.addNewSongsBox.setVisibility(View.VISIBLE);

        // Remove-songs is hidden if either spinner is at position 2, so merge 0 with type 2 still
        // hides it.
        owner.removeSongsBox.setVisibility(position == 2 || owner.typeSpinner.getSelectedItemPosition() == 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
