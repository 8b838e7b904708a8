/*
 * Keeps the transparency label and the playback panel in step with the owning dialog's slider, on
 * every progress change, whether the user or code moved it.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.widget.SeekBar;

/**
 * Transparency slider of the playback settings, in percent: 35 dims the panel to 0.35.
 */
class TransparencySeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        owner.transparencyValue.setText(progress + "%");
        // The float divisor matters: integer division would give 0 for every value below 100.
        owner.panel.setTransparency(progress / 100f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    final PlaybackSettingsDialog owner;

    TransparencySeekListener(PlaybackSettingsDialog owner)
    {
        this.owner = owner;
    }
}
