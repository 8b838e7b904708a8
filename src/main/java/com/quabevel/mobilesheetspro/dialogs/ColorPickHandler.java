package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.h_2;

class ColorPickHandler implements h_2.a_2 {
    final MetronomeDialog owner;

    ColorPickHandler(MetronomeDialog owner){
        this.owner = owner;
    }

    /**
     * Shows the picked color, stores it, and selects the matching color option.
     */
    @Override
    public void a(h_2 amberPicker, int newColor) {
        ViewUtils.applyColor(owner.colorImage, newColor);
        owner.color = newColor;
        owner.selectColorOption(newColor);
    }

    /**
     * Cancelling the picker leaves the current color unchanged.
     */
    @Override
    public void a(h_2 amberPicker) {

    }
}
