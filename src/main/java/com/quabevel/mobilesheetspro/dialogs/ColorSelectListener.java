/*
 * Handles the color picker's result for a text settings panel. OK paints the panel's chord color
 * swatch, stores the color as the settings' backgroundColor and passes it to setChordColorIndex,
 * while cancel leaves everything unchanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorSelectListener implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final TextSettingsPanel owner;

    ColorSelectListener(TextSettingsPanel panel)
    {
        this.owner = panel;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color)
    {
        ViewUtils.setSwatchColor(owner.chordColorImage, color);
        owner.settings.backgroundColor = color;
        owner.setChordColorIndex(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog)
    {

    }
}
