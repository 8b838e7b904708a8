/*
 * Debounced handler for the pedal delay box. It parses the typed integer, falling back to
 * PedalSettings.pedalFixedDuration/1000 when parsing fails. It multiplies the value by 1000, caps
 * it at 500000 and stores it on the activity without rewriting the text.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class PedalDelayWatcher extends DelayedTextWatcher {

    final PedalActionActivity activity;
    PedalDelayWatcher(PedalActionActivity pedalActionActivity, long delay) {
        super(delay);
        this.activity = pedalActionActivity;
    }

    @Override
    public void onDelayedTextChanged(String string) {
        int val = AppUtils.parseIntOrDefault(activity.delayInput.getText().toString(), PedalSettings.pedalFixedDuration/1000);
        // The multiplication is done in long, so large input cannot overflow int before the cap;
        // for example, 600 gives 600000, which is cut to 500000.
        int delay = (int) Math.min(1000L * val, 500000L);
        if(delay > 500000) {
            delay = 500000;
        }

        activity.pedalDelay = delay;
    }
}
