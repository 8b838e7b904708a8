/*
 * Color-picker callback for the back color: on OK it paints the owner's backColorView swatch,
 * stores the color in backColor and passes it to syncBackColorSpinner, while cancel changes
 * nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class NextUpBackSwatchListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    NextUpBackSwatchListener(NextUpSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.backColorView, color);
        owner.backColor = color;
        owner.syncBackColorSpinner(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }

    final NextUpSettingsDialog owner;
}
