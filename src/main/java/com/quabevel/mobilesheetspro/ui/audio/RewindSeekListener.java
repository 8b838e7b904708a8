/*
 * Rewind counterpart of the fast-forward control. A tap calls rewind, while holding pauses
 * playback, moves back 1 s per repeat without going before the track's start offset, and restarts
 * playback on release. The repeating flag, cleared on press, picks between the two release
 * actions.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;

class RewindSeekListener implements RepeatTouchListener.RepeatListener
{

    @Override
    public void onPress(ImageButton v) {
        repeating = false;
    }

    @Override
    public void onRelease(ImageButton v) {
        if (!repeating) {
            owner.rewind();
        } else {
            owner.startPlayback();
        }
    }

    @Override
    public void onRepeat(ImageButton v, int clickCount) {
        if (!repeating) {
            repeating = true;
            owner.pausePlayback();
        }

        try {
            SetlistItem track = owner.getCurrentTrack();
            if (track != null && owner.activePlayer != null) {
                int current = owner.activePlayer.getPosition();
                int startTrack = track.getStartOffset();
                if (current > startTrack) {
                    // At 1400 ms with a start of 1000 the step would reach 400, so the position
                    // clamps to 1000; at the start offset itself nothing moves.
                    if (current - 1000 >= startTrack)
                        current -= 1000;
                    else
                        current = startTrack;

                    owner.activePlayer.setPosition(current);
                    owner.updateSeekPosition(current - startTrack);
                }
            }

        } catch (Exception ex) {
        }
    }

    final AudioPlayerControls owner;
    boolean repeating;

    RewindSeekListener(AudioPlayerControls owner){
        this.owner = owner;
        this.repeating = false;
    }
}
