/*
 * Writes the seek bar's trim range, given in whole seconds, back to the selected item as
 * millisecond offsets. It then reloads the track in the editor player and seeks so that playback
 * keeps its place relative to the new start. It also mirrors both handle values into the
 * fragment's time labels.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.ui.audio.TimeFormat;
import com.quabevel.mobilesheetspro.ui.common.RangeSeekBar;

class TrimRangeListener implements RangeSeekBar.OnRangeSeekBarChangeListener {

    final AudioEditorFragment editor;

    TrimRangeListener(AudioEditorFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onRangeFinished(
        RangeSeekBar bar,
        int lowValue,
        int highValue
    ) {
        // The item trimmed is the row the fragment's current adapter has selected; with no adapter
        // or an out-of-range selection nothing changes.
        int sIdx = editor.listAdapter != null ? editor.listAdapter.getSelectedPosition() : -1;
        if (sIdx >= 0 && sIdx < editor.editorManager.song.annotations.size()) {
            editor.editorManager.modified = true;

            SetlistItem currentItem = editor.editorManager.song.annotations.get(sIdx);
            final int previousStart = currentItem.getStartOffset();
            currentItem.setStartOffset(lowValue * 1000);
            // The bar works in whole seconds, so reaching its max restores the exact length
            // instead of a truncated one. Example: a sort order of 185400 gives a max of 185, and
            // dragging to it stores 185400 rather than 185000.
            if (highValue == bar.getMax()) {
                // mark as the end
                if (currentItem.getSortOrder() > 0) {
                    currentItem.setEndOffset(currentItem.getSortOrder());
                }
                else {
                    currentItem.setEndOffset(highValue * 1000);
                }
            } else {
                currentItem.setEndOffset(highValue * 1000);
            }
            editor.player.timeSuffix = " / " + TimeFormat.formatDuration(
                    currentItem.getLength()
            );

            // Keep the loop range inside the trimmed range
            int songOffset = currentItem.getStartOffset();
            int endOffset = currentItem.getEndOffset();
            if (songOffset > currentItem.getGroupId()) {
                currentItem.setGroupId(songOffset);
            }
            if (endOffset < currentItem.getSectionId()) {
                currentItem.setSectionId(endOffset);
            }

            // Playback position relative to the new start offset
            int offset = editor.player.getCurrentPosition() - songOffset;
            // Position and play state are read before loadSong stops and reloads the player;
            // playback restarts only if it was running.
            boolean playing = editor.player.isActivelyPlaying();
            editor.player.loadSong(
                    currentItem
            );
            if (playing) {
                editor.player.startPlayback();
            } else {
                // When paused at or before the old start, the position goes back to the start of
                // the trimmed range.
                if (editor.player.getCurrentPosition() <= previousStart) {
                    offset = 0;
                }
            }
            int duration = currentItem.getLength();

            // An offset that is negative, or at or past the new length, falls back to 0, and a
            // length of -1 skips the upper check. Example: position 70000 with a new start of
            // 60000 gives an offset of 10000.
            if (offset >= 0 && (duration == -1 || offset < duration)) {
                editor.player.seekToOffset(offset);
            } else {
                editor.player.seekToOffset(0);
            }
        }
    }

    @Override
    public void onStartValueChanged(
        RangeSeekBar bar,
        int value,
        boolean fromUser
    ) {
        // The bar reports seconds, so the label is formatted from value times 1000.
        editor.startValueView.setText(TimeFormat.formatDuration(value * 1000));
    }

    @Override
    public void onEndValueChanged(
        RangeSeekBar bar,
        int value,
        boolean fromUser
    ) {
        editor.endValueView.setText(TimeFormat.formatDuration(value * 1000));
    }
}
