/*
 * On OK from the colour picker, repaints the metronome dialog's swatch and selects the matching
 * option before storing the colour in its owner. Cancelling changes nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickSaveHandler implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final MetronomeDialog owner;

    ColorPickSaveHandler(MetronomeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog amberPicker, int newColor) {
        ViewUtils.setSwatchColor(owner.colorImage, newColor);
        owner.selectColorOption(newColor);

        // store the color that we picked
        owner.color = newColor;
    }

    @Override
    public void onCancel(AmbilWarnaDialog amberPicker) {

    }
}
