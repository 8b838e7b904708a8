package com.quabevel.mobilesheetspro.dialogs;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/**
 * Keeps a URL smart button's label (its address) in step with the URL field.
 */
class UrlTextWatcher extends SimpleTextWatcher {
    final SmartButtonDialog owner;

    UrlTextWatcher(SmartButtonDialog owner) {
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable s) {
        owner.workingButton.label = s.toString();
    }
}
