/*
 * Applies a color picked in a color picker to a text settings panel's chord color: the chord color
 * swatch, the settings' backgroundColor field and the chord color index, then notifies the panel's
 * settings listener if one is set.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ForegroundColorListener implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final TextSettingsPanel owner;

    ForegroundColorListener(TextSettingsPanel panel)
    {
        owner = panel;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog)
    {
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.chordColorImage, color);
        owner.settings.backgroundColor = color;
        owner.setChordColorIndex(color);
        if(owner.textSettingsListener != null)
            owner.textSettingsListener.onSettingsChanged();
    }
}
