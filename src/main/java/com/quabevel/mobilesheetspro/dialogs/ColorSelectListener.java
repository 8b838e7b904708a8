package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.h_2;

/**
 * Applies a color picked in the picker to the chord color of the owning text settings panel.
 */
class ColorSelectListener implements h_2.a_2
{
    final TextSettingsPanel owner;

    ColorSelectListener(TextSettingsPanel panel)
    {
        this.owner = panel;
    }

    @Override
    public void a(h_2 dialog, int color)
    {
        // Updates the swatch, the stored chord color and the selected color index together.
        ViewUtils.setViewColor(owner.chordColorImage, color);
        owner.settings.chordColor = color;
        owner.setChordColorIndex(color);
    }

    @Override
    public void a(h_2 dialog)
    {

    }
}
