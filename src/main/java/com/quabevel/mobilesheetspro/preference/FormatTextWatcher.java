/*
 * Debounces edits in FormatEditDialog, then re-parses the text into its shared formatter and
 * redraws the preview from the sample song.
 */
package com.quabevel.mobilesheetspro.preference;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class FormatTextWatcher extends DelayedTextWatcher {
    final FormatEditDialog dialog;

    FormatTextWatcher(FormatEditDialog dialog, long period) {
        super(period);
        this.dialog = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        // Parse must come before format, or the preview would render the previous template.
        dialog.formatter.parse(text);
        dialog.exampleOutput.setText(dialog.formatter.format(dialog.previewSong));
    }
}
