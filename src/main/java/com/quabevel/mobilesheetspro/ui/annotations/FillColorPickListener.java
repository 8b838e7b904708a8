/*
 * Handles the result of the fill-colour picker opened by a TextEditorPanel. On OK, the chosen
 * colour goes to the panel's fill swatch and spinner and then to its activity. Both OK and cancel
 * reapply the activity's system UI visibility.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class FillColorPickListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final TextEditorPanel panel;

    FillColorPickListener(TextEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        ReaderOverlay.applySystemUiVisibility(panel.annotationsActivity);
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        ViewUtils.setSwatchColor(panel.fillView, color);
        // setFillColor raises the panel's updating flag while it reselects the fill spinner, and
        // it does not notify the activity, so the next line does that.
        panel.setFillColor(color);
        panel.annotationsActivity.setFillColor(color, 0);
        ReaderOverlay.applySystemUiVisibility(panel.annotationsActivity);
    }
}
