/*
 * Takes values from a number-input dialog and applies each one as the current track's pitch shift
 * through AudioPlayerControls; with no current track the value is dropped, and dismissing the
 * dialog does nothing.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.view.View;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

class PlaylistItemListener implements InputNumberDialog.Listener
{
    @Override
    public void onValueChanged(View v, int value) {
        SetlistItem track = owner.getCurrentTrack();
        if (track == null)
            return;

        owner.setPitchShift(track, value);
    }

    @Override
    public void onDismissed() {

    }

    final AudioPlayerControls owner;

    PlaylistItemListener(AudioPlayerControls owner)
    {
        this.owner = owner;
    }
}
