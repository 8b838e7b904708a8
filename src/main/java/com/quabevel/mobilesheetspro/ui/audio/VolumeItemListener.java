/*
 * Applies whole-number values from a number-input dialog as the current track's tempo, scaled by
 * 0.01, so 150 becomes 1.5 in setTempoSpeed; values are ignored without a current track.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.view.View;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

class VolumeItemListener implements InputNumberDialog.Listener
{
    @Override
    public void onValueChanged(View v, int value) {
        SetlistItem track = owner.getCurrentTrack();
        if (track == null)
            return;

        owner.setTempoSpeed(track, value * 0.01f);
    }

    @Override
    public void onDismissed() {

    }

    final AudioPlayerControls owner;

    VolumeItemListener(AudioPlayerControls owner)
    {
        this.owner = owner;
    }

}
