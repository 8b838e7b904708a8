/*
 * Reacts to each text change by enabling the given OK button when the text has any characters and
 * disabling it when empty; the before and after callbacks do nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Keeps a name dialog's OK button enabled only while its name field holds text.
 */
class NameTextWatcher implements TextWatcher {
    final DialogBase owner;
    final Button okButton;

    NameTextWatcher(DialogBase owner, Button okButton) {
        this.owner = owner;
        this.okButton = okButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so deleting back to an empty field gives length 0 and disables the
        // button again.
        okButton.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
