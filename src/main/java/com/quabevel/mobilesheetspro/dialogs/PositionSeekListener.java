/*
 * Keeps a QuickFindDialog's setlist position in step with its seek bar and shows the position
 * one-based.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.SeekBar;

class PositionSeekListener implements SeekBar.OnSeekBarChangeListener {
    final QuickFindDialog owner;

    PositionSeekListener(QuickFindDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.owner.setlistPosition = progress;
        // Progress is zero-based and shown one-based, so progress 0 displays "1".
        this.owner.positionValue.setText(String.valueOf(this.owner.setlistPosition + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
