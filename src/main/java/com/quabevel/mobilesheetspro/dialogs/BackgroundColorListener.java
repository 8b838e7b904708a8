/*
 * Receives the result of a color picker for a text settings panel: on OK the picked color goes to
 * the highlight swatch, the settings' pageIndex field and the panel's highlight index, then any
 * settings listener is told; cancel does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class BackgroundColorListener implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final TextSettingsPanel owner;

    BackgroundColorListener(TextSettingsPanel panel)
    {
        owner = panel;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog)
    {
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.chordHighlightImage, color);
        owner.settings.pageIndex = color;
        owner.setChordHighlightIndex(color);
        if(owner.textSettingsListener != null)
            owner.textSettingsListener.onSettingsChanged();
    }
}
