package com.quabevel.mobilesheetspro.dialogs;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/**
 * Stores each edit of the notes text in the notes being edited, song or setlist, and marks them
 * changed.
 */
class NotesTextWatcher extends SimpleTextWatcher {
    final NotesDialog owner;

    NotesTextWatcher(NotesDialog owner) {
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (owner.isSongMode) {
            owner.songNotes.name = s.toString();
            owner.songNotesChanged = true;
        } else {
            owner.setListNotes.name = s.toString();
            owner.setListNotesChanged = true;
        }
    }
}
