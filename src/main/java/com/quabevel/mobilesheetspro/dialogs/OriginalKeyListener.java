/*
 * Applies a newly picked original key to a TransposeDialog. The transpose offset is reduced by the
 * chromatic distance between the new key and the previous one. selectedPage is then recomputed
 * from that offset, and the button label and key display are refreshed. The persisting variant
 * also saves the song's display settings and touches the song.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.chordpro.Chord;

class OriginalKeyListener implements KeyPickerDialog.KeySelectionListener {
    final TransposeDialog owner;

    OriginalKeyListener(TransposeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onKeySelected(int key) {

        final byte[] chromaticIndex = Chord.chromaticIndex;

        int semitone = chromaticIndex[key];
        int current = chromaticIndex[owner.transpose.bounds.semitone];
        // Moving from a key at chromatic index 0 to one at index 2 gives offset 2, so
        // transpose.offset drops by 2.
        int offset = semitone - current;
        owner.originalTranspose.bounds.semitone = key;
        owner.transpose.bounds.semitone = key;
        owner.transpose.offset -= offset;
        owner.transpose.selectedPage = owner.transpose.bounds.getOffset(owner.transpose.offset, owner.useSharp);
        owner.originalKeyButton.setText(String.format(owner.originalKeyLabel, owner.originalTranspose.bounds.toString()));
        owner.updateKeyDisplay();
    }

    @Override
    public void onKeySelectedWithFlat(int key, boolean persist) {
        onKeySelected(key);

        if ( persist ) {
            owner.songStore.saveFileDisplaySettings(owner.songData.index, owner.songSettings, true);
            owner.songStore.touchSong(owner.songData);
        }
    }
}
