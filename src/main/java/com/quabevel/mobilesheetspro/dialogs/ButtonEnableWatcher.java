/*
 * Enables a rename dialog's buttons from the typed name: the dialog's existence check decides
 * which of the two buttons can be pressed, and while the field is empty neither can.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.Button;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class ButtonEnableWatcher extends DelayedTextWatcher {
    final RenameDialog dialog;
    final Button positiveButton;
    final Button negativeButton;

    ButtonEnableWatcher(RenameDialog dialog, long delay, Button positiveButton, Button negativeButton) {
        super(delay);
        this.dialog = dialog;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        int length = text.length();
        boolean exists = dialog.checkNameExists(text);
        // For example, a name that already exists enables only the second button, a new name
        // enables only the first, and an empty field disables both.
        positiveButton.setEnabled(length > 0 && !exists);
        negativeButton.setEnabled(length > 0 && exists);
    }
}
