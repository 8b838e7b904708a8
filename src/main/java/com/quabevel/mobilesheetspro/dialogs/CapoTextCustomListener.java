/*
 * Color-picker callback for ClockCapoSettingsDialog. A confirmed color is stored in textColor,
 * painted onto the textColorView swatch, and then passed to selectTextColor. Cancelling leaves the
 * dialog unchanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class CapoTextCustomListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final ClockCapoSettingsDialog settingsDialog;

    CapoTextCustomListener(ClockCapoSettingsDialog clockCapoSettingsDialog) {
        settingsDialog = clockCapoSettingsDialog;
    }

    public void onOk(AmbilWarnaDialog dialog, int color) {
        settingsDialog.textColor = color;
        ViewUtils.setSwatchColor(settingsDialog.textColorView, color);
        settingsDialog.selectTextColor(color);
    }

    public void onCancel(AmbilWarnaDialog dialog) {}
}
