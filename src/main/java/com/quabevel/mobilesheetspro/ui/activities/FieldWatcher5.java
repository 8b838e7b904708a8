/*
 * Text watcher that calls BatchEditActivity.onFieldChanged(5) after each edit, passing only this
 * fixed index and not the edited text.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

class FieldWatcher5 extends SimpleTextWatcher {
    final BatchEditActivity activity;

    FieldWatcher5(BatchEditActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.onFieldChanged(5);
    }
}
