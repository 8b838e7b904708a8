/*
 * Debounced handler for the pedal count box. Once typing pauses, it parses the text and clamps it
 * to the range 1 to 100. It then stores the result on the activity and rewrites the box only when
 * clamping changed the value.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class PedalCountWatcher extends DelayedTextWatcher {

    final PedalActionActivity activity;
    PedalCountWatcher(PedalActionActivity pedalActionActivity, long delay) {
        super(delay);
        this.activity = pedalActionActivity;
    }

    @Override
    public void onDelayedTextChanged(String string) {
        // Unparsable text gives -1, which falls into the val <= 0 branch and becomes 1. An
        // unchanged count returns at once, so nothing is stored or rewritten.
        int val = AppUtils.parseIntOrDefault(activity.countInput.getText().toString(), -1);
        if(val == activity.pedalCount) return;

        boolean mustUpdateText = false;
        if(val <= 0) {
            val = 1;
            mustUpdateText = true;
        } else if(val > 100) {
            val = 100;
            mustUpdateText = true;
        }

        activity.pedalCount = val;
        if(mustUpdateText) {
            activity.countInput.setText(String.valueOf(val));
        }
    }
}
