/*
 * Text watcher that calls BatchEditActivity.onFieldChanged(6) after each edit, passing only this
 * fixed index and not the edited text.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

class FieldWatcher6 extends SimpleTextWatcher {
    final BatchEditActivity activity;

    FieldWatcher6(BatchEditActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.onFieldChanged(6);
    }
}
