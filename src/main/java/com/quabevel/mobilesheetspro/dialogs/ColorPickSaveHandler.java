package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.h_2;

class ColorPickSaveHandler implements yuku.ambilwarna.h_2.a_2 {
    final MetronomeDialog owner;

    ColorPickSaveHandler(MetronomeDialog owner) {
        this.owner = owner;
    }

    /**
     * The preview and option selection update before the color is stored. Cancelling keeps the
     * previous color.
     */
    @Override
    public void a(h_2 amberPicker, int newColor) {
        ViewUtils.applyColor(owner.colorImage, newColor);
        owner.selectColorOption(newColor);

        // store the color that we picked
        owner.color = newColor;
    }

    @Override
    public void a(h_2 amberPicker) {

    }
}
