package com.quabevel.mobilesheetspro.ui.audio;

import android.view.View;
import android.widget.AdapterView;

/**
 * Fade-out spinner of the playback settings: 0 never fades, 1 fades with the overlay, 2 hides the
 * panel after a while.
 */
class FadeOutSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        owner.panel.fadeOut = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    final PlaybackSettingsDialog owner;

    FadeOutSelectedListener(PlaybackSettingsDialog owner)
    {
        this.owner = owner;
    }
}
