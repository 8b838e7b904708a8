/*
 * Applies a colour chosen in the colour picker to the metronome dialog, updating the swatch, the
 * stored colour and the matching option on OK. Cancelling leaves all three untouched.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickHandler implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final MetronomeDialog owner;

    ColorPickHandler(MetronomeDialog owner){
        this.owner = owner;
    }

    @Override
    public void onOk(AmbilWarnaDialog amberPicker, int newColor) {
        ViewUtils.setSwatchColor(owner.colorImage, newColor);
        owner.color = newColor;
        owner.selectColorOption(newColor);
    }

    @Override
    public void onCancel(AmbilWarnaDialog amberPicker) {

    }
}
