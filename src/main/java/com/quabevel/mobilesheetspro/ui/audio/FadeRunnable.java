/*
 * Runs on owner.uiHandler and reschedules itself every 100 ms. Each pass reads and writes the fade
 * volumes and flags held on AudioPlayerControls, applying the volume computed on the previous pass
 * before it computes the next one. Muting suspends volume changes but not the rescheduling.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import com.quabevel.mobilesheetspro.settings.AudioSettings;

/**
 * Repeating 100 ms step that ramps the active player up and the tertiary player down. It stops and
 * releases the tertiary player once both loadFailed and fadeOutDone are set.
 */
class FadeRunnable implements Runnable
{
    @Override
    public void run() {
        try {
            if (!owner.muted) {
                long duration = System.currentTimeMillis() - owner.fadeStartMs;
                final int CROSSFADE_DELAY_MS = 300;
                // The ramp length is the configured crossfade minus a 300 ms lead, so a 5 s
                // setting gives 4700 ms.
                int CROSSFADE_DURATION_MS = (AudioSettings.crossfadeDuration * 1000) - CROSSFADE_DELAY_MS;
                if (!owner.loadFailed && owner.activePlayer != null && owner.activePlayer.isPrepared() && owner.activePlayer.isPlaying()) {
                    owner.activePlayer.setVolume(owner.secondaryVolume, owner.leftLevel, owner.rightLevel, owner.useMono);

                    // If the fade-in volume is still zero once the ramp time has passed, the
                    // player's own fade-in takes over and loadFailed ends this half.
                    if (owner.secondaryVolume == 0 && duration >= CROSSFADE_DURATION_MS) {
                        owner.activePlayer.startFadeIn();
                        owner.loadFailed = true;
                    } else {
                        // The fade-in fraction comes from the player position, while the fade-out
                        // below uses wall time since fadeStartMs. Both are capped at 1.
                        float startVolume = (owner.activePlayer.getPosition() / (CROSSFADE_DURATION_MS * 1.0f));
                        // At position 2350 ms of a 4700 ms ramp the fraction is 0.5, so the next
                        // pass plays at volume * 0.5.
                        if (startVolume > 1.0f) {
                            owner.loadFailed = true;
                            startVolume = 1.0f;
                        }
                        owner.secondaryVolume = owner.volume * startVolume;
                    }
                }

                if (!owner.fadeOutDone && owner.tertiaryPlayer != null && owner.tertiaryPlayer.isPrepared() && owner.tertiaryPlayer.isPlaying()) {
                    owner.tertiaryPlayer.setVolume(owner.mainVolume, owner.leftLevel, owner.rightLevel, owner.useMono);
                    // Update the previous player
                    float startVolume = (duration / (CROSSFADE_DURATION_MS * 1.0f));
                    if (startVolume > 1.0f) {
                        owner.fadeOutDone = true;
                        startVolume = 1.0f;
                    }
                    // baseVolume is the fade-out's starting level; at 2350 of 4700 ms the old
                    // player drops to half of it.
                    owner.mainVolume = owner.baseVolume * (1.0f - startVolume);
                } else {
                    // A tertiary player that is missing, unprepared or stopped has nothing to
                    // fade, so this half counts as done.
                    owner.fadeOutDone = true;
                }
            }

            if (owner.loadFailed && owner.fadeOutDone) {
                owner.releaseTertiaryPlayer();
            } else {
                owner.uiHandler.postDelayed(owner.fadeRunnable, 100);
            }
        } catch (Exception e) {
            // Any exception ends the fade and releases the tertiary player instead of
            // rescheduling.
            e.printStackTrace();
            owner.releaseTertiaryPlayer();
        }
    }

    final AudioPlayerControls owner;

    FadeRunnable(AudioPlayerControls owner)
    {
        this.owner = owner;
    }

}
