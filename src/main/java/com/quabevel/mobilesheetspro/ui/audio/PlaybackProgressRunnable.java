/*
 * Polls the active player every 500 ms while it plays, updating the seek bar and enforcing the
 * track's end offset and its jump-back region. The chain stops once the player is missing, the
 * track is null or playback stops. While paused or seeking it keeps rescheduling without moving
 * the seek bar.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import com.quabevel.mobilesheetspro.database.SetlistItem;

class PlaybackProgressRunnable implements Runnable
{
    @Override
    public void run() {
        if (owner.activePlayer == null)
            return;

        SetlistItem track = owner.getCurrentTrack();
        if (track != null && owner.activePlayer.isPlaying()) {
            if (!owner.activePlayer.mIsPaused && !owner.seeking) {
                int current = owner.activePlayer.getPosition();
                // Reaching a positive end offset finishes the track when the sort order is zero or
                // greater than the end offset. With a secondary player only the active one is
                // paused; without one, mFadingOut skips the stop while a fade is running.
                if (track.getEndOffset() > 0 && current >= track.getEndOffset() && (track.getSortOrder() == 0 || track.getEndOffset() < track.getSortOrder())) {
                    if (!owner.hasSecondaryPlayer()) {
                        if (!owner.activePlayer.mFadingOut) {
                            owner.stopPlayers(false, () -> {
                                owner.onPlayerCompleted(owner.activePlayer);
                            });
                        }
                    } else {
                        owner.activePlayer.pause(true, () -> {
                            owner.onPlayerCompleted(owner.activePlayer);
                        });
                    }
                    return;
                }
                // Outside A-B selection, for a hidden track with a positive section id, positions
                // at or past the section id, or before a positive group id, jump back to the group
                // id.
                if (!owner.abSelectionMode && track.isHidden() && !owner.activePlayer.mUsingNative && track.getSectionId() > 0) {
                    if ((track.getSectionId() > 0 && current >= track.getSectionId()) ||
                            (track.getGroupId() > 0 && current < track.getGroupId())) {
                        owner.activePlayer.setPosition(track.getGroupId());
                        current = track.getGroupId();
                    }
                }

                owner.updateSeekPosition(current - track.getStartOffset());
            }

            owner.uiHandler.postDelayed(this, 500);
        }
    }

    final AudioPlayerControls owner;

    PlaybackProgressRunnable(AudioPlayerControls owner)
    {
        this.owner = owner;
    }
}
