/*
 * Handles a color picker result for ClockCapoSettingsDialog's back color, storing backColor before
 * updating the swatch and calling selectBackColor.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class CapoBackSwatchListener implements AmbilWarnaDialog.OnAmbilWarnaListener {

    final ClockCapoSettingsDialog owner;

    CapoBackSwatchListener(ClockCapoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // Set first, so the swatch update and selectBackColor run with the new color already
        // stored.
        owner.backColor = color;
        ViewUtils.setSwatchColor(owner.backColorView, color);
        owner.selectBackColor(color);
    }

    /**
     * Cancelling leaves the owner's color untouched.
     */
    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }
}
