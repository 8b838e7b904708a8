/*
 * Copies the label field's text into the owning dialog's working command once the typing delay has
 * passed.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class DebouncedTextWatcher extends DelayedTextWatcher {

    final MidiCommandDialog owner;

    DebouncedTextWatcher(MidiCommandDialog owner, long delay) {
        super(delay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.workingCommand.setName(text);
    }
}
