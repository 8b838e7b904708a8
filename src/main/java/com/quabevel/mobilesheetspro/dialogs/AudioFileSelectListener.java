/*
 * Reacts to selections in a spinner of audio files for the smart button dialog. Picking an item
 * enables the start-time field and resets it to 0:00. Clearing the selection disables that field
 * and, for kind 13 buttons, empties the label and sets paramA to -1.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class AudioFileSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    final SmartButtonDialog owner;

    AudioFileSelectListener(SmartButtonDialog owner){
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // kind 13 keeps the path of the selected file
        if(owner.workingButton.kind == 13){
            // The spinner position indexes the current song's annotations list, so the spinner
            // items must follow that list's order.
            owner.workingButton.label = owner.currentSong.annotations.get(i).getFilePath();
            owner.workingButton.paramA = 0;
        }

        owner.startTimeEdit.setEnabled(true);
        owner.startTimeEdit.setText("0:00");
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        owner.startTimeEdit.setEnabled(false);
        owner.startTimeEdit.setText("0:00");
        if(owner.workingButton.kind == 13){
            owner.workingButton.paramA = -1;
            owner.workingButton.label = "";
        }
    }
}
