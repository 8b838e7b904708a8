/*
 * After the delay, stores the text as the song's rotation, parsed by AppUtils.parseIntOrDefault
 * with 0 passed as the default, and flags the song modified.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class NumberChangeListener extends DelayedTextWatcher {
    final private SongEditorFieldsFragment owner;

    NumberChangeListener(SongEditorFieldsFragment owner, long delayMillis)
    {
        super(delayMillis);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.editorManager.song.rotation = AppUtils.parseIntOrDefault(text,0);
        owner.editorManager.modified = true;
    }
}
