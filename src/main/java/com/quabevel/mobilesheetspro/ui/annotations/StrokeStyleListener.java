/*
 * Handles the result of the border color picker for a TextEditorPanel. On confirm it updates the
 * border swatch and sends the color to the annotations activity. Confirm and cancel both end by
 * calling ReaderOverlay.applySystemUiVisibility on the panel's activity.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class StrokeStyleListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final TextEditorPanel owner;
    StrokeStyleListener(TextEditorPanel panel) {
        owner = panel;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(owner.borderColorView, color);
        owner.annotationsActivity.setBorderColor(color);
        ReaderOverlay.applySystemUiVisibility(owner.activity);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        ReaderOverlay.applySystemUiVisibility(owner.activity);
    }
}
