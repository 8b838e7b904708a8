/*
 * After the delay, stores the text as the song's titleSort and flags the song modified.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class SubtitleChangeListener extends DelayedTextWatcher {

    private final SongEditorFieldsFragment owner;

    SubtitleChangeListener(SongEditorFieldsFragment owner, long delayMillis) {
        super(delayMillis);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        Song song = owner.editorManager.song;
        song.titleSort=text;
        // The title field is filled from the sort text only while the title is still empty. Once a
        // title exists, it is left alone.
        if (song.title.length()==0) {
            owner.titleEdit.setText(owner.editorManager.song.titleSort);
        }
        owner.editorManager.modified = true;
    }


}
