/*
 * Handles the sharpen level seek bar for its dialog: the label follows the thumb on every move,
 * while the level is saved only when the drag ends and the page is re-rendered only if sharpening
 * is on.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.SeekBar;

class SharpenLevelListener implements SeekBar.OnSeekBarChangeListener {
    final SharpenDialog owner;

    SharpenLevelListener(SharpenDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Label shows progress plus one, e.g. progress 4 shows 5.
        owner.levelValue.setText(String.valueOf(progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the raw 0-based progress, not the number shown in the label.
        owner.controller.getHost().database.saveSharpenLevel(owner.sharpenTarget, seekBar.getProgress());
        if (owner.sharpenTarget.fitToWidth) {
            owner.controller.refreshRender(false);
            owner.controller.refreshScroll();
        }
    }
}
