/*
 * Drives the shared audio player controls for one track at a time inside the song editor, so there
 * is never a secondary track. loadSong stops any running playback, probes and stores a missing
 * length, and then loads the item. seekToOffset takes positions relative to the track's start
 * offset. It either seeks now or keeps the target until the player is ready.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.ui.audio.TimeFormat;
import com.quabevel.mobilesheetspro.ui.audio.AudioPlayerControls;

public class EditorMediaPlayer extends AudioPlayerControls {
    final EditorState editorState;
    SetlistItem currentSong;

    public EditorMediaPlayer(EditorState editorState) {
        super(editorState.activity, LayoutIds.audio_tab_media_player, 0);
        this.editorState = editorState;

        loadPreferences();
        initViews();
    }

    /**
     * Any exception is swallowed, so 0 is returned whenever the position can't be read, including
     * when no player is active.
     */
    public int getCurrentPosition() {
        try {
            return this.activePlayer.getPosition();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Reads a private preferences file and uses the current field values as defaults, so missing
     * keys leave the fields unchanged.
     */
    protected void loadPreferences() {
        SharedPreferences prefs = activity.getSharedPreferences("media_player_settings", Context.MODE_PRIVATE);
        showArtistInTitle = prefs.getBoolean("show_artist", showArtistInTitle);
        leftLevel = prefs.getFloat("left_level", leftLevel);
        rightLevel = prefs.getFloat("right_level", rightLevel);
        useMono = prefs.getBoolean("use_mono", useMono);
    }

    @Override
    public SetlistItem getCurrentTrack() {
        return currentSong;
    }

    @Override
    public boolean hasSecondaryPlayer() {
        return false;
    }

    @Override
    public SetlistItem getSecondaryTrack() {
        return null;
    }

    public void loadSong(final SetlistItem item) {
        // Cleared here, outside the loader, so a resume position that seekToOffset sets right
        // after this call is not wiped when a deferred loader runs later.
        resumePositionMs = -1;

        final Runnable songLoader = () -> {
            currentSong = item;
            // An item without a known length gets one from its file. The duration in ms is stored
            // both as sort order and as end offset. Items already saved, with an entry id of 0 or
            // more, are written back to the database.
            if (null != currentSong && currentSong.getLength() <= 0) {
                int dur = getDuration(
                        editorState.activity,
                        item.getFilePath()
                );
                if (dur > 0) {
                    currentSong.setSortOrder(dur);
                    currentSong.setEndOffset(
                            dur
                    );

                    // song is already in DB, so update the DB
                    if (item.getEntryId() >= 0) {
                        editorState.activity.library.database.saveAudioFile(editorState.song,
                                item
                        );
                    }
                }
            }

            // Fill the time suffix
            if (null != currentSong) {
                timeSuffix = " / " + TimeFormat.formatDuration(
                        currentSong.getLength()
                );
            }
            // Drops any pending seek-bar sync and A-B selection left from the previous track
            // before loading the new one.
            uiHandler.removeCallbacks(
                    seekSyncRunnable
            );

            cancelAbSelection();

            loadCurrentTrack(
                    false
            );
        };

        // stop playback first if the player is running, then load the song
        if (activePlayer != null && activePlayer.isPlaying()) {
            // While playing, the loader runs as the stop callback after the players have stopped;
            // otherwise it runs at once.
            stopPlayers(true, songLoader);
        } else {
            songLoader.run();
        }
    }

    @Override
    public void resetUi() {
        super.resetUi();

        // With no current track, seekToOffset does nothing until the next loadSong.
        currentSong = null;
    }

    public void seekToOffset(int ms) {
        // Example: with a start offset of 30000 and ms of 5000, the player seeks to 35000 while
        // the seek bar shows 5000. Before the player is prepared, the absolute 35000 is kept in
        // resumePositionMs instead.
        if ( currentSong == null) return;
        ms += currentSong.getStartOffset();
        if (
            activePlayer != null &&
            activePlayer.isPrepared()
        ) {
            try {
                activePlayer.setPosition(ms);
                if (!seeking) {
                    updateSeekPosition(
                            ms - currentSong.getStartOffset()
                    );
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            resumePositionMs = ms;
        }
    }
}
