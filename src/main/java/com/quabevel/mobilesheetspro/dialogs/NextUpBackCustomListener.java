/*
 * Receives the result of the custom background color picker. On OK it paints the owner's
 * background swatch, stores the color as the owner's working background color, and reselects the
 * matching background spinner entry. Cancel leaves everything unchanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class NextUpBackCustomListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final NextUpSettingsDialog owner;

    NextUpBackCustomListener(NextUpSettingsDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(this.owner.backColorView, color);
        this.owner.backColor = color;
        this.owner.syncBackColorSpinner(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }
}
