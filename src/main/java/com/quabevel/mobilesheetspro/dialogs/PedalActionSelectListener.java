/*
 * Writes the action picked in the MIDI action dialog's spinner into the edited action's
 * sequenceNumber, converting the position through PedalActionActivity.getActionForPosition.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;

class PedalActionSelectListener implements AdapterView.OnItemSelectedListener {
    final MidiActionDialog dialog;

    PedalActionSelectListener(MidiActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selIndex, long l) {
        this.dialog.editedAction.sequenceNumber = PedalActionActivity.getActionForPosition(selIndex);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With nothing selected the sequence number is set to 0 directly, without the position
        // mapping.
        this.dialog.editedAction.sequenceNumber = 0;
    }
}
