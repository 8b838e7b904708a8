/*
 * Seek-bar callback for PositionDialog. Every progress change, from the user or from code, is
 * stored as the zero-based appliedPosition and shown one-based in positionValue, so progress 0
 * reads as 1.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.SeekBar;

class PositionDialogSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PositionDialog dialog;

    PositionDialogSeekListener(PositionDialog positionDialog) {
        dialog = positionDialog;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        dialog.appliedPosition = progress;
        dialog.positionValue.setText(String.valueOf(dialog.appliedPosition + 1));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
