/*
 * Handles the result of a color picker dialog for a TextEditorPanel. On confirm it paints the fill
 * swatch and passes the color to both the annotations activity and the panel. Confirm and cancel
 * both end by calling ReaderOverlay.applySystemUiVisibility on the panel's activity.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final TextEditorPanel owner;

    ColorPickListener(TextEditorPanel panel) {
        this.owner = panel;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.fillView, color);
        owner.annotationsActivity.setFillColor(color, 0);
        owner.setFillColor(color);
        ReaderOverlay.applySystemUiVisibility(owner.activity);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        // Runs on cancel as well, so the system UI call happens however the dialog closes.
        ReaderOverlay.applySystemUiVisibility(owner.activity);
    }
}
