package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

/**
 * Passes the text to setPauseTime after the debounce delay.
 */
class PauseTimeWatcher extends DelayedTextWatcher {
    final MidiCommandDialog2 owner;

    PauseTimeWatcher(MidiCommandDialog2 owner, long delay) {
        super(delay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.setPauseTime(text);
    }
}
