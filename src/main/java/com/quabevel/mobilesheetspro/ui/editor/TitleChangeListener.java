/*
 * After the delay, stores the text as the song's title, flags the song modified and refreshes the
 * activity's action bar title to match.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class TitleChangeListener extends DelayedTextWatcher {

    private final SongEditorFieldsFragment owner;

    TitleChangeListener(SongEditorFieldsFragment owner, long delayMillis) {
        super(delayMillis);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        Song song = owner.editorManager.song;
        song.title = text;
        owner.editorManager.modified = true;

        SongEditorActivity activity = owner.editorManager.activity;
        // The mode picks the format. Copying is checked first; otherwise an existing originalSong
        // means editing, and none means a new song. Each format receives the title as its
        // argument, so a format "Editing %s" with title "Intro" shows "Editing Intro".
        if (activity.copying) {
            activity.actionBarManager.setTitle(String.format(owner.copyingTitle, song.title));
        } else {
            if(owner.editorManager.originalSong != null) {
                activity.actionBarManager.setTitle(String.format(owner.editingTitle, song.title));
            } else {
                activity.actionBarManager.setTitle(String.format(owner.newSongTitle, song.title));
            }
        }
    }


}
