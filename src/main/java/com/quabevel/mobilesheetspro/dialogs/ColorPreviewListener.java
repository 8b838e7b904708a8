/*
 * On OK, passes the picked color to the panel's highlight swatch, its settings' pageIndex field
 * and its highlight index, without notifying any settings listener; cancel leaves the panel
 * unchanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPreviewListener implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final TextSettingsPanel owner;

    ColorPreviewListener(TextSettingsPanel panel)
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
    }
}
