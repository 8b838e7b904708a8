/*
 * Forwards delayed text from a DelayedTextWatcher into its SingleMidiCommandDialog; the base class
 * does the timing and this subclass only hands the result on.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

/**
 * Passes the text to setSysExData after the debounce delay.
 */
class SysExDataWatcher extends DelayedTextWatcher {
    final SingleMidiCommandDialog owner;

    SysExDataWatcher(SingleMidiCommandDialog owner, long delay) {
        super(delay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.setSysExData(text);
    }
}
