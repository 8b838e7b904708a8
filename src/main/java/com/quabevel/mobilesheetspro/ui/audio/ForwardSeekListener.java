/*
 * Handles a press-and-hold fast-forward button. A quick tap calls fastForward, while holding
 * pauses playback, steps the active player forward 1 s per repeat and resumes playback on release.
 * The repeating flag, reset on each press, tells the two cases apart.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;

class ForwardSeekListener implements RepeatTouchListener.RepeatListener
{
    @Override
    public void onPress(ImageButton v) {
        repeating = false;
    }

    @Override
    public void onRelease(ImageButton v) {
        if (!repeating) {
            owner.fastForward();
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
                int endTrack = track.getEndOffset();
                if (current < endTrack) {
                    // Steps never pass the track's end offset: at 59500 ms with an end of 60000
                    // the position becomes 60000, not 60500.
                    if (current + 1000 < endTrack)
                        current += 1000;
                    else
                        current = endTrack;

                    owner.activePlayer.setPosition(current);
                    // The seek bar shows time relative to the track's start offset.
                    owner.updateSeekPosition(current - track.getStartOffset());
                }
            }

        } catch (Exception ex) {
        }
    }

    final AudioPlayerControls owner;
    boolean repeating;

    ForwardSeekListener(AudioPlayerControls owner){
        this.owner = owner;
        repeating = false;
    }

}
