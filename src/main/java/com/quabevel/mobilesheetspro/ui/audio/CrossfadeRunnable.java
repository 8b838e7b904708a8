package com.quabevel.mobilesheetspro.ui.audio;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.settings.AudioSettings;

/**
 * Before the fade window, this keeps the active track's volume and parks the idle player at the
 * next track's start. Inside the window, it steps the crossfade every 100 ms.
 */
class CrossfadeRunnable implements Runnable
{
    @Override
    public void run(){
        try {
            SetlistItem track = owner.getCurrentTrack();
            if (track == null)
                return;

            int fadeDuration = AudioSettings.crossfadeDuration * 1000;

            // Are we far enough along in the current track to swap in the next one?
            int endOffset = track.getEndOffset();
            int startTime = endOffset - fadeDuration;

            int position = owner.activePlayer.getPosition();
            if (position < startTime)
            {
                owner.uiHandler.postDelayed(owner.crossfadeCheckRunnable, 1000);

                // Make sure the active track is playing at the appropriate volume
                owner.activePlayer.setVolume(track.getSpeed(), owner.leftLevel, owner.rightLevel, owner.useMono);

                PlayerWrapper idlePlayer = owner.getInactivePlayer();
                SetlistItem secondTrack = owner.getSecondaryTrack();
                if (idlePlayer != null)
                {
                    // The idle player is paused first. Its volume and start position are applied
                    // only in the pause callback.
                    idlePlayer.pause(false, () -> {
                        if (secondTrack != null) {
                            float speed = secondTrack.getSpeed();
                            idlePlayer.setVolume(speed, owner.leftLevel, owner.rightLevel, owner.useMono);
                            owner.seekToTrackStart(false, secondTrack);
                        }
                    });
                }
            }
            else
            {
                // Start checking if we need to fade out
                if (!owner.isLoopEnabled() && owner.getSecondaryTrack() != null && owner.getInactivePlayer() != null) {
                    // These settings are reversed because we're using the alternate player

                    // If current player is the main one, then this is the "inactive" player
                    if (owner.activePlayer == owner.mainPlayer) {
                        // While muted, player volumes are left alone, but the fade values below
                        // still advance.
                        if (!owner.muted) {
                            owner.secondaryPlayer.setVolume(owner.secondaryVolume, owner.leftLevel, owner.rightLevel, owner.useMono);
                            owner.mainPlayer.setVolume(owner.mainVolume, owner.leftLevel, owner.rightLevel, owner.useMono);
                        }

                        // The incoming player is started only if it is prepared and not yet
                        // playing, so later steps don't restart it.
                        if (!owner.secondaryPlayer.isPlaying() && owner.secondaryPlayer.isPrepared())
                            owner.secondaryPlayer.play();
                    } else {
                        if (!owner.muted) {
                            owner.mainPlayer.setVolume(owner.secondaryVolume, owner.leftLevel, owner.rightLevel, owner.useMono);
                            owner.secondaryPlayer.setVolume(owner.mainVolume, owner.leftLevel, owner.rightLevel, owner.useMono);
                        }
                        if (!owner.mainPlayer.isPlaying() && owner.mainPlayer.isPrepared())
                            owner.mainPlayer.play();
                    }

                    final int CHANGE_MS = 100;
                    // They're both playing now, so adjust the volume of the one that is fading:
                    float startVolume = ((float) (owner.activePlayer.getPosition() - startTime) / (fadeDuration * 1.0f));
                    owner.secondaryVolume = owner.defaultVolume * startVolume;
                    owner.mainVolume = owner.volume * (1.0f - startVolume);

                    // Keep updating the crossfade
                    owner.uiHandler.postDelayed(owner.crossfadeRunnable, CHANGE_MS);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final AudioPlayerControls owner;

    CrossfadeRunnable(AudioPlayerControls owner)
    {
        this.owner = owner;
    }

}
