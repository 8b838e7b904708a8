package com.quabevel.mobilesheetspro.ui.audio;

import android.view.View;
import android.widget.AdapterView;

/**
 * Playlist mode spinner of the playback settings: a different mode switches the panel to it the
 * way its own playlist button does.
 */
class TrackSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != owner.panel.playlistMode) {
            owner.panel.togglePlaylistMode();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    final PlaybackSettingsDialog owner;

    TrackSelectedListener(PlaybackSettingsDialog owner)
    {
        this.owner = owner;
    }
}
