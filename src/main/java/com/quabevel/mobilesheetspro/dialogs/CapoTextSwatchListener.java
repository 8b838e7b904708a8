/*
 * Handles a color picker result for ClockCapoSettingsDialog's text color, storing textColor before
 * updating the text swatch and calling selectTextColor.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class CapoTextSwatchListener implements AmbilWarnaDialog.OnAmbilWarnaListener {

    final ClockCapoSettingsDialog owner;

    CapoTextSwatchListener(ClockCapoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // Set first, so both later calls run with the new color already stored.
        owner.textColor = color;
        ViewUtils.setSwatchColor(owner.textColorView, color);
        owner.selectTextColor(color);
    }

    /**
     * Cancelling leaves the owner's text color untouched.
     */
    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }
}
