/*
 * Copies the text of a name field into the command held by the owning MIDI command dialog. The
 * delay is passed through to DelayedTextWatcher.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class CommandNameWatcher extends DelayedTextWatcher {
    final SingleMidiCommandDialog owner;

    CommandNameWatcher(SingleMidiCommandDialog owner, long delay) {
        super(delay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.command.setName(text);
    }
}
