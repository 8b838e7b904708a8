/*
 * Stores the selected spinner position itself, not the item's value, as the song's year, so
 * position 0 writes year 0. It then flags the song modified. Clearing the selection changes
 * nothing.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        private final SongEditorFieldsFragment owner;

        SpinnerSelectionListener(SongEditorFieldsFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            owner.editorManager.song.year = pos;
            owner.editorManager.modified = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    }
