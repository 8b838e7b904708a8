/*
 * Reacts to the kind spinner of the smart button dialog by setting the working button's label,
 * paramA and kind from the chosen position, then showing the layout that belongs to that kind.
 * Label and paramA are copied from the dialog's text fields at the moment of selection, so later
 * edits to those fields are not picked up by this listener.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.storage.TimeUtils;

import java.util.ArrayList;

class DisplayModeSelectListener implements AdapterView.OnItemSelectedListener {
    final SmartButtonDialog dialog;

    DisplayModeSelectListener(SmartButtonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selIndex, long l) {
        // Kind 13 with at least one audio file: the label is the first file's path and paramA
        // is the start time in seconds. Start text that cannot be parsed becomes 0. Kind 13 with
        // no results falls through to the default.
        if (selIndex == 13 && this.dialog.currentSong.annotations.size() > 0) {
            this.dialog.workingButton.label = this.dialog.currentSong.annotations.get(0).getFilePath();

            try {
                this.dialog.workingButton.paramA = TimeUtils.parseTimeSeconds(this.dialog.startTimeEdit.getText().toString());
            } catch (Exception e) {
                this.dialog.workingButton.paramA = 0;
            }
        } else if (selIndex == 14) {
            // Kind 14 takes its label from the URL field and kind 9 from the file label text;
            // these and every remaining kind set paramA to 0.
            this.dialog.workingButton.label = this.dialog.urlEdit.getText().toString();
            this.dialog.workingButton.paramA = 0;
        } else if (selIndex == 9) {
            this.dialog.workingButton.label = this.dialog.fileLabel.getText().toString();
            this.dialog.workingButton.paramA = 0;
        } else {
            this.dialog.workingButton.label = "";
            this.dialog.workingButton.paramA = 0;
        }

        // The spinner position is stored unchanged as the kind, and the same numbers decide which
        // layouts are visible below.
        this.dialog.workingButton.kind = selIndex;
        this.dialog.midiLayout.setVisibility(selIndex == 0 ? View.VISIBLE : View.GONE);
        this.dialog.loadSongLayout.setVisibility(selIndex == 7 ? View.VISIBLE : View.GONE);
        // The page layout ignores the kind: it shows whenever a song is selected and
        // lastSelectedPosition is not negative.
        this.dialog.pageLayout.setVisibility(this.dialog.selectedSong != null && this.dialog.lastSelectedPosition >= 0 ? View.VISIBLE : View.GONE);
        this.dialog.fileLayout.setVisibility(selIndex == 9 ? View.VISIBLE : View.GONE);
        this.dialog.audioFileLayout.setVisibility(selIndex == 13 ? View.VISIBLE : View.GONE);
        this.dialog.urlLayout.setVisibility(selIndex == 14 ? View.VISIBLE : View.GONE);
        // Kind 0 creates its child list only when none exists, so existing children are kept; kind
        // 7 calls setupLoadSong every time it is selected.
        if (selIndex == 0 && this.dialog.workingButton.children == null) {
            this.dialog.workingButton.children = new ArrayList<>();
        } else if (selIndex == 7) {
            this.dialog.setupLoadSong();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With nothing selected only the kind resets to 0; label, paramA and layout visibility
        // stay as they were.
        this.dialog.workingButton.kind = 0;
    }
}
