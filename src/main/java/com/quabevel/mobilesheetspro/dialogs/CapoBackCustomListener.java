/*
 * Handles the color picker result for ClockCapoSettingsDialog's back color: on OK it paints the
 * owner's back swatch, calls selectBackColor, then stores backColor.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class CapoBackCustomListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final ClockCapoSettingsDialog owner;

    CapoBackCustomListener(ClockCapoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.backColorView, color);
        owner.selectBackColor(color);
        // Assigned after selectBackColor, so during that call backColor still holds the old color.
        owner.backColor = color;
    }

    /**
     * Cancelling changes nothing, so the owner keeps its previous color.
     */
    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }
}
