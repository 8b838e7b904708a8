package com.quabevel.mobilesheetspro.ui.audio;

import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.settings.AudioSettings;

/**
 * Polled check that decides when the crossfade should begin. It also preloads the next track into
 * the idle player.
 */
class CrossfadeCheckRunnable implements Runnable
{
    @Override
    public void run() {
        if (!owner.hasSecondaryPlayer())
            return;

        try {
            if (owner.activePlayer == null || !owner.activePlayer.isPlaying())
            {
                // While nothing is playing, keep polling once a second.
                owner.uiHandler.postDelayed(owner.crossfadeCheckRunnable, 1000);
                return;
            }

            SetlistItem track = owner.getCurrentTrack();
            if (track == null)
                return;

            int fadeDuration = AudioSettings.crossfadeDuration * 1000;

            // Start the crossfade once the track is near its end
            int endOffset = track.getEndOffset();
            // A 5 s crossfade with end offset 180000 ms starts the fade at 175000 ms.
            int startTime = endOffset - fadeDuration;

            int position = owner.activePlayer.getPosition();
            if (position >= startTime)
            {
                // The fade volumes are seeded before the crossfade runnable takes over 100 ms
                // later.
                SetlistItem secondTrack = owner.getSecondaryTrack();
                if (secondTrack != null)
                    owner.defaultVolume = secondTrack.getSpeed();
                owner.mainVolume = owner.volume;
                owner.uiHandler.postDelayed(owner.crossfadeRunnable, 100);
            }
            else
            {
                owner.uiHandler.postDelayed(owner.crossfadeCheckRunnable, 1000);
            }

            // Load the next track early
            PlayerWrapper idlePlayer = owner.getInactivePlayer();
            Entry nextTrack = owner.getSecondaryTrack();

            // Load only when the idle player isn't already preparing, and it is either unprepared
            // or holds a different file than the next track.
            if (idlePlayer != null &&
                    (!idlePlayer.isPreparing()) &&
                    (!idlePlayer.isPrepared() || ((nextTrack != null) && !idlePlayer.getLoadedFile().equals(nextTrack.getFilePath()))))
            {
                // If the player hasn't been prepared yet, go ahead and get it prepared
                if (nextTrack != null)
                    idlePlayer.load(owner.activity, nextTrack.getFilePath(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final AudioPlayerControls owner;

    CrossfadeCheckRunnable(AudioPlayerControls owner)
    {
        this.owner = owner;
    }

}
