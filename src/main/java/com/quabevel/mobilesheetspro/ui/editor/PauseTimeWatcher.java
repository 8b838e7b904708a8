/*
 * Debounces the pause field: once the text has stopped changing for the delay, the dialog reads it
 * as seconds and stores milliseconds on the working command.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

/**
 * Passes the text to setPauseTime after the debounce delay.
 */
class PauseTimeWatcher extends DelayedTextWatcher {
    final SingleMidiCommandDialog owner;

    PauseTimeWatcher(SingleMidiCommandDialog owner, long delay) {
        super(delay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.setPauseTime(text);
    }
}
