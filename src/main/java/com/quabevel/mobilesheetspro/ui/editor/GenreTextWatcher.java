/*
 * Copies each edit of its text field into the filePath of the song held by the owner fragment's
 * editor manager, and flags that song as modified on every change, without any delay.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

class GenreTextWatcher extends SimpleTextWatcher {

        private final SongEditorFieldsFragment owner;

        GenreTextWatcher(SongEditorFieldsFragment owner) {
            this.owner = owner;
        }

        @Override
        public void afterTextChanged(Editable s) {
            owner.editorManager.song.filePath = s.toString();
            owner.editorManager.modified = true;
        }
    }
