/*
 * Copies each edit of its text field into the subtitle of the song held by the owner fragment's
 * editor manager, and flags that song as modified on every change, without any delay.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

class ComposerTextWatcher extends SimpleTextWatcher {

        private final SongEditorFieldsFragment owner;

        ComposerTextWatcher(SongEditorFieldsFragment owner) {
            this.owner = owner;
        }

        @Override
        public void afterTextChanged(Editable s) {
            owner.editorManager.song.subtitle = s.toString();
            owner.editorManager.modified = true;
        }
    }
