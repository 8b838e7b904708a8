/*
 * Color-picker callback for the text color swatch: OK paints the owner's textColorView, stores the
 * picked color in textColor and hands it to syncTextColorSpinner, while cancel leaves the owner
 * untouched.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class NextUpTextSwatchListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    NextUpTextSwatchListener(NextUpSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.textColorView, color);
        owner.textColor = color;
        owner.syncTextColorSpinner(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }

    final NextUpSettingsDialog owner;
}
