/*
 * Forwards balance slider changes from BalanceDialog to its listener. Each move is reported as not
 * final, and the value on release is reported as final. The center check box is enabled only at 0
 * or 100, and while dragging its checked state is passed on only there.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.widget.SeekBar;

import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

class VolumeSeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener
{

    @Override
    public void onProgressChanged(SeekBar seekBar,
                                  int progress, boolean fromUser) {
        if (dialog.listener != null)
            dialog.listener.onBalanceChanged(progress, false, dialog.centerCheck.isChecked() && (progress == 0 || progress == 100));


        // Only enable the check box when the balance is at either extreme
        dialog.centerCheck.setEnabled(progress == 0 || progress == 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value = seekBar.getProgress();
        // Releasing anywhere from 44 to 56 snaps the slider to 50 and reports 50 instead of the
        // raw value; the snap is animated only where smooth progress is supported.
        if (value >= 44 && value <= 56)
        {
            // Snap to the center when close to it
            if (DeviceCapabilities.supportsSmoothProgress())
                dialog.slider.setProgress(50, true);
            else
                dialog.slider.setProgress(50);
            if (dialog.listener != null)
                dialog.listener.onBalanceChanged(50, true, dialog.centerCheck.isChecked());
        }
        else if (dialog.listener != null)
            dialog.listener.onBalanceChanged(value, true, dialog.centerCheck.isChecked());

    }

    final BalanceDialog dialog;
    VolumeSeekBarListener(BalanceDialog dialog)
    {
        this.dialog = dialog;
    }

}
