/*
 * Drives a floating media player panel over the sheet view. It extends AudioPlayerControls with a
 * track list, three switchable layouts, repeat and playlist modes, auto-fading and crossfading
 * between player slots. Settings are read from a private preferences file before the views are
 * built, and saved back when the user changes a mode. Track changes go through playTrack,
 * playNextTrack and playPreviousTrack, which either rotate the players to crossfade, or stop the
 * players and then start or load the new track in a callback. Track edits such as the A-B range,
 * tempo, pitch, volume and order are written to the database on the host's executor.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.util.ArrayList;

public class MediaPlayerPanel extends AudioPlayerControls implements TrackListController.TrackListListener {
    /**
     * Current layout, 0 to 2: 0 runs applyLayout1, 1 runs applyLayout2 and 2 runs applyLayout3.
     * changeLayoutMode steps it forward and wraps from 2 to 0.
     */
    int layoutMode = 1;
    /**
     * 0 lists the current song's tracks and allows dragging and managing them; 1 lists the tracks
     * of every song in the host's setlist, with drag and the manage button turned off.
     */
    int playlistMode = 0;
    /**
     * Read by onTrackReady: when false and crossfade is off, the next track is only loaded after
     * one finishes, not started.
     */
    boolean autoPlayNext = true;
    /**
     * When true, automatic track advance and secondary-track selection are limited to tracks that
     * belong to the host's current song.
     */
    boolean changeWithSong = true;
    /**
     * 0 turns fading off; 1 fades when fadeOutIfNeeded is called; 2 fades on its own through
     * hideRunnable five seconds after scheduleAutoHide.
     */
    int fadeOut = 1;
    /**
     * 0 fades the panel to alpha 0 and then hides it; 1 dims it to transparency and leaves it on
     * screen.
     */
    int fadeMode = 0;
    /**
     * Alpha the panel dims to when fadeMode is 1, for example 0.3 at 30% opacity.
     */
    float transparency = 0.3f;
    /**
     * Alpha last targeted by an animation; fadeOutPanel uses it as the start value and skips
     * dimming when it already equals transparency.
     */
    float currentAlpha = 1.0f;
    /**
     * 0 is off, 1 wraps the playlist from the last track to the first, and 2 loops the current
     * track through isLoopEnabled.
     */
    int repeatMode = 0;
    /**
     * Set by the hide button. It forces a full hide in hideWithKeyboard and blocks
     * showIfPlaylistReady until show() clears it.
     */
    boolean userHidden = false;
    boolean pinned = false;

    SheetViewController host = null;
    PanelSettings settingsHelper;
    TrackListController playlist = null;
    MediaPanelListener listenerRef = null;

    View panelView = null;

    // Layout classes
    LinearLayout topButtonsLayout = null;
    TintableImageButton btnSwitchLayout = null;
    TintableImageButton btnMovePlayer = null;
    TintableImageButton btnMediaSettings = null;
    TintableImageButton btnHidePlayer = null;
    TintableImageButton btnManageTracks = null;
    LinearLayout middleButtonsLayout = null;

    LinearLayout playbackLayout = null;
    LinearLayout playbackButtonsLayout = null;
    TintableImageButton btnPrev = null;
    TintableImageButton btnNext = null;
    TintableImageButton btnRepeat = null;
    TintableImageButton btnShowSingle = null;
    TintableImageButton btnShowMulti = null;

    RelativeLayout playlistLayout = null;

    RelativeLayout mediaPlayerLayout = null;
    View titleTextLayout = null;

    /**
     * Set once fadeOutPanel has dimmed the panel. While true, handleFadeTimer does not reschedule
     * the auto-hide in fadeMode 0.
     */
    boolean fadedOut = false;
    /**
     * Track chosen in the track list, set through onTrackSelected; null when nothing is selected.
     */
    SetlistItem currentTrack = null;

    public MediaPlayerPanel(SheetViewController host) {
        super(host.getActivity(), ViewIds.mediaLayout, ViewIds.btnMovePlayer);

        this.host = host;

        // PanelSettings is built before the layout changes below, and its restore() runs only
        // after them.
        settingsHelper = new PanelSettings(activity, this, "media_player_settings");
        // Loaded before initViews, because initViews sets the button check states and drag mode
        // from playlistMode and repeatMode.
        loadSettings();

        initViews();

        // Switch the layout mode one forward or backward to force it change after all the views are ready.
        if (layoutMode==2) {
            // change layout back
            layoutMode--;
            // From 2 the mode steps back to 1 and forward again, so only applyLayout3 runs. It
            // moves no views, so the views as found stand as the mode-1 arrangement. For mode 1
            // nothing is applied.
            changeLayoutMode(false);
        }
        else if (layoutMode==0) {
            // change layout forward twice
            layoutMode++;
            // From 0 the mode goes 1 to 2 (applyLayout3) and then wraps to 0 (applyLayout1).
            // changeLayoutMode only moves forward, so mode 0 is reached by passing through 2.
            changeLayoutMode(false);
            changeLayoutMode(false);
        }

        settingsHelper.restore();

        // With audio fully disabled, the panel is pinned, hidden and set to GONE, and show() and
        // playback return early for the life of that setting.
        if(AudioSettings.disableAudioMode == 2) {
            setPinned(true);
            hideWithKeyboard();
            if(panelView.getVisibility() != View.GONE) {
                panelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initViews() {
        // Runs first so the inherited controls exist before this panel looks up its own views and
        // adds listeners.
        super.initViews();

        panelView = activity.findViewById(ViewIds.mediaLayout);
        titleTextLayout = panelView.findViewById(ViewIds.titleTextLayout);
        mediaPlayerLayout = panelView.findViewById(ViewIds.mediaPlayerLayout);
        panelView.setOnClickListener(this);

        topButtonsLayout = panelView.findViewById(ViewIds.topButtonsLayout);
        btnSwitchLayout = panelView.findViewById(ViewIds.btnSwitchLayout);
        btnMovePlayer = panelView.findViewById(ViewIds.btnMovePlayer);
        btnMediaSettings = panelView.findViewById(ViewIds.btnMediaSettings);
        btnHidePlayer = panelView.findViewById(ViewIds.btnHidePlayer);
        btnManageTracks = panelView.findViewById(ViewIds.btnManageTracks);

        middleButtonsLayout = panelView.findViewById(ViewIds.middleButtonsLayout);

        playbackLayout = panelView.findViewById(ViewIds.playbackLayout);
        playbackButtonsLayout = panelView.findViewById(ViewIds.playbackButtonsLayout);
        btnPrev = panelView.findViewById(ViewIds.btnPrev);
        btnNext = panelView.findViewById(ViewIds.btnNext);
        btnRepeat = panelView.findViewById(ViewIds.btnRepeat);
        btnShowSingle = panelView.findViewById(ViewIds.btnShowSingle);
        btnShowMulti = panelView.findViewById(ViewIds.btnShowMulti);

        Resources res = activity.getResources();
        btnShowSingle.setChecked(playlistMode == 0);
        btnShowMulti.setChecked(playlistMode == 1);
        // In the all-songs mode, track management is greyed out to match the early return in
        // onManageTracks.
        if(playlistMode == 1) {
            btnManageTracks.setEnabled(false);
            btnManageTracks.setAlpha(0.3f);
        }

        if (repeatMode==1) {
            btnRepeat.setChecked(true);
        }
        else if(repeatMode == 2) {
            // Single-track repeat swaps in the repeat-one icon; repeat mode 1 keeps the default
            // icon and only checks the button.
            btnRepeat.setImageDrawable(res.getDrawable(DrawableIds.media_repeat_one));
            btnRepeat.setChecked(true);
        }

        playlistLayout = panelView.findViewById(ViewIds.playlistLayout);

        playlist = new TrackListController(activity, playlistLayout, this);
        // Reordering by drag is allowed only for the single-song list, because onTrackMoved saves
        // the order back to the current song.
        playlist.dragEnabled = playlistMode == 0;

        btnSwitchLayout.setOnClickListener(this);
        btnMediaSettings.setOnClickListener(this);
        btnHidePlayer.setOnClickListener(this);

        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        btnShowSingle.setOnClickListener(this);
        btnShowMulti.setOnClickListener(this);
    }

    @Override
    public void startPlayback() {
        // Mode 2 blocks playback outright, and mode 1 blocks it only while the score is in
        // performance mode; the same test guards show, loadSong and loadCurrentTrack.
        if(AudioSettings.disableAudioMode == 2 ||
           (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
            return;
        }
        super.startPlayback();
    }

    @Override
    public void toggleAbRepeat() {
        super.toggleAbRepeat();
        Song song = host.getCurrentSong();
        // The A-B state now held on the current track is saved in the background for the current
        // song.
        saveSongTrackToDb(song, getCurrentTrack());
    }

    /**
     * Called on every panel click and track-list touch to keep the panel visible. In dim mode it
     * restores full opacity (fadeOut 1 also resets the overlay's hide timer). Otherwise, with
     * fadeOut 2, it restarts the five-second countdown.
     */
    public void handleFadeTimer() {
        if (fadeMode == 1) {
            if (fadeOut == 2) {
                show();
            }
            else if(fadeOut == 1) {
                host.getOverlayController().resetHideTimer();
                show();
            }
        }
        else if(fadeOut == 2 && !fadedOut) {
            scheduleAutoHide();
        }
    }

    public void fadeOutPanel() {
        if (fadeOut == 0)
            return;

        // Stops any alpha animation still running so the new one starts cleanly from currentAlpha.
        panelView.clearAnimation();
        if (fadeMode == 0) {
            // visible is cleared while the fade runs. The completion callback sets it back to true
            // just before hideWithKeyboard.
            visible = false;
            ViewUtils.animateAlpha(panelView, currentAlpha, 0.0f, 300, true, () -> {
                visible = true;
                hideWithKeyboard();
            });

            currentAlpha = 0.0f;
        }
        else {
            // Skips the dim animation and the listener call when the panel already sits at the
            // dimmed alpha, so repeated calls do nothing.
            if (currentAlpha != transparency) {
                ViewUtils.animateAlpha(panelView, currentAlpha, transparency, 300, true);
                currentAlpha = transparency;
                fadedOut = true;
                if (listenerRef != null)
                    listenerRef.onShow();
            }
        }
    }

    public void hideByUser() {
        userHidden = true;
        hideWithKeyboard();
    }

    public int getFadeMode() {
        return fadeMode;
    }

    /**
     * 2 while playing, 1 when paused, 0 when stopped or nothing is loaded.
     */
    public int getPlayState() {
        if (isActivelyPlaying())
            return 2;
        // Paused counts only when the player is not also stopped, so a stopped player that still
        // carries a paused flag reports 0.
        return activePlayer != null && activePlayer.mIsPaused && !activePlayer.mIsStopped ? 1 : 0;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public void playNextTrack() {
        // playNext receives true for repeat mode 1 so it can wrap past the last track. A false
        // result leaves the current track in place and only shows the end-of-playlist title.
        if(playlist.playNext(repeatMode==1)) {
            // Captured before switchToSecondaryPlayer sets crossfading, so the check below can
            // tell whether this call started the crossfade or one was already running.
            boolean crossWasActive = crossfading;
            // A crossfade starts only when crossfade is enabled, audio is playing and no crossfade
            // is in progress.
            if(hasSecondaryPlayer() && isActivelyPlaying()) {
                if(!crossfading) {
                    applyVolumes();
                    switchToSecondaryPlayer();
                }
            }

            // Clears the cached album-art artist and media id before the track changes.
            AlbumArtUtils.artistName = "";
            AlbumArtUtils.mediaId = -1;
            // This call started a crossfade, so the new active player is started at once while the
            // old one fades out in the tertiary slot.
            if(crossfading && !crossWasActive) {
                showTitleTemporarily(activity.getString(StringResourceIds.next_track));
                startPlayback();
            }
            else {
                if(hasSecondaryPlayer()) {
                    releaseTertiaryPlayer();
                }

                // Read before stopPlayers, which ends playback; the callback then either resumes
                // playing the new track or only loads it.
                boolean wasPlaying = isActivelyPlaying();
                showTitleTemporarily(activity.getString(StringResourceIds.next_track));
                stopPlayers(true, () -> {
                    if (wasPlaying) {
                        startPlayback();
                    } else {
                        loadCurrentTrack(false);
                    }
                });
            }
        }
        else {
            showTitleTemporarily(activity.getString(StringResourceIds.end_of_playlist));
        }
    }

    public void setListener(MediaPanelListener listener) {
        listenerRef = listener;
    }

    public void playPreviousTrack() {
        // Mirrors playNextTrack, moving backwards, with wrapping only in repeat mode 1.
        if(playlist.playPrevious(repeatMode==1)) {
            boolean crossWasActive = crossfading;
            if(hasSecondaryPlayer() && isActivelyPlaying()) {
                if(!crossfading) {
                    applyVolumes();
                    switchToSecondaryPlayer();
                }
            }

            AlbumArtUtils.artistName = "";
            AlbumArtUtils.mediaId = -1;
            if(crossfading && !crossWasActive) {
                showTitleTemporarily(activity.getString(StringResourceIds.previous_track));
                startPlayback();
            }
            else {
                if(hasSecondaryPlayer()) {
                    releaseTertiaryPlayer();
                }

                boolean wasPlaying = isActivelyPlaying();
                showTitleTemporarily(activity.getString(StringResourceIds.previous_track));
                stopPlayers(true, () -> {
                    if (wasPlaying) {
                        startPlayback();
                    } else {
                        loadCurrentTrack(false);
                    }
                });
            }
        }
        else {
            showTitleTemporarily(activity.getString(StringResourceIds.start_of_playlist));
        }
    }

    @Override
    public SetlistItem getCurrentTrack() {
        return currentTrack;
    }

    public boolean isPinned() {
        return pinned;
    }

    public synchronized void onSongRemoved(Song song) {
        // The track list is rebuilt only after the players have stopped, so no player is left on a
        // track of the removed song.
        stopPlayers(true, () -> {
            refreshPlaylist();
        });
    }

    @Override
    protected boolean loadCurrentTrack(boolean inclAnnotationLength) {
        if(AudioSettings.disableAudioMode == 2 ||
           (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
            // Reports success without loading anything while audio is disabled, so callers carry
            // on as if the track were ready.
            return true;
        }
        return super.loadCurrentTrack(inclAnnotationLength);
    }

    @Override
    public void hideWithKeyboard() {
        panelView.clearAnimation();
        // A full hide happens in fade-to-invisible mode, when the user hid the panel, or when
        // audio is disabled; otherwise the panel is only dimmed.
        if(fadeMode == 0 ||
           userHidden ||
           AudioSettings.disableAudioMode == 2 ||
           (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
            super.hideWithKeyboard();
        }
        else {
            fadeOutPanel();
        }
        if (listenerRef != null)
            listenerRef.onShow();
    }

    protected void changeLayoutMode(boolean save) {
        // Steps through 0, 1, 2 and back to 0. Each apply method expects the arrangement left by
        // the one before it, for example applyLayout1 takes the A-B buttons out of the middle row
        // that applyLayout2 put them in.
        layoutMode++;

        if (layoutMode > 2) {
            layoutMode = 0;
        }

        switch(layoutMode) {
            case 1:
                applyLayout2();
                break;
            case 2:
                applyLayout3();
                break;
            case 0:
                applyLayout1();
                break;
        }

        if (save) {
            saveSettings();
            // Posted so the panel is clamped to the screen after the current UI work, once the
            // resized layout is in place.
            getView().post(this::clampToBounds);
        }
    }

    protected void loadSettings() {
        // Reads the same private file that saveSettings writes, with the current field values as
        // defaults for missing keys.
        SharedPreferences preferences = activity.getSharedPreferences("media_player_settings", Context.MODE_PRIVATE);
        layoutMode = preferences.getInt("layout_mode", layoutMode);
        playlistMode = preferences.getInt("playlist_mode", playlistMode);
        autoPlayNext = preferences.getBoolean("auto_play_next", true);
        changeWithSong = preferences.getBoolean("change_with_song", changeWithSong);
        fadeOut = preferences.getInt("fade_out", fadeOut);
        fadeMode = preferences.getInt("fade_mode", fadeMode);
        transparency = preferences.getFloat("transparency", transparency);
        showArtistInTitle = preferences.getBoolean("show_artist", showArtistInTitle);
        repeatMode = preferences.getInt("repeat_mode", repeatMode);
        leftLevel = preferences.getFloat("left_level", leftLevel);
        rightLevel = preferences.getFloat("right_level", rightLevel);
        useMono = preferences.getBoolean("use_mono", useMono);
    }

    public void fadeOutIfNeeded() {
        // Only the fade-on-request setting reacts here; with 2 the timer drives fading, and with 0
        // nothing fades.
        if(fadeOut == 1) {
            fadeOutPanel();
        }
    }

    @Override
    public void show() {
        if(AudioSettings.disableAudioMode == 2 ||
           (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
            return;
        }

        // Any explicit show cancels a user hide, so showIfPlaylistReady can show the panel again
        // later.
        userHidden = false;

        panelView.clearAnimation();
        // In dim mode the panel jumps to full opacity with no animation, whether or not it was
        // dimmed. In hide mode it fades in over 300 ms, and only if it is not visible already.
        if (fadeMode == 1) {
            if(fadeOut == 2) {
                scheduleAutoHide();
            }
            super.show();
            ViewUtils.animateAlpha(panelView, transparency, 1.0f, 0, true);

            currentAlpha = 1.0f;
        } else if (!visible) {
            if(fadeOut == 2) {
                scheduleAutoHide();
            }
            super.show();
            ViewUtils.animateAlpha(panelView, 0, 1.0f, 300, true);
            currentAlpha = 1.0f;
        }

        if (listenerRef != null)
            listenerRef.onHide();
    }

    private final Runnable hideRunnable = () -> {
        // fadeOut is checked again when the runnable fires, because the setting can change while
        // the five-second delay is pending.
        if (fadeOut==2) {
            fadeOutPanel();
        }
    };

    public void showIfPlaylistReady() {
        // Auto-showing applies only with fadeOut 1 and no user hide.
        if (fadeOut != 1 || userHidden) {
            return;
        }

        // In dim mode the panel is shown even with an empty list; in hide mode it is shown only
        // when at least one track is listed.
        if (fadeMode == 1 || (playlist != null && playlist.tracks != null && playlist.tracks.size() > 0)) {
            show();
        }
    }

    /**
     * Rebuilds the players and the track list. resumePositionMs is cleared so a requested start
     * position is not applied to the rebuilt list. While a player is playing, the rebuild waits
     * until the players have stopped.
     */
    public void refreshPlaylist() {
        resetPlayers();
        // Cleared before the rebuild, so a start position set by playTrackAtIndex is not applied
        // to a track in the new list.
        resumePositionMs = -1;
        Runnable r = () -> {
            // Drops the old list first, so the reference check in loadSong sees a different list
            // and rebuilds.
            playlist.tracks = null;
            uiHandler.removeCallbacks(seekSyncRunnable);
            cancelAbSelection();
            if(playlistMode == 1) {
                loadAllSongTracks();
            }
            else {
                Song song = host.getCurrentSong();
                // We load all the song tracks if we're in the right playlist mode
                ArrayList<SetlistItem> trackList = song == null ? new ArrayList<>() : song.annotations;
                addTracksToPlaylist(playlist.setTracks(trackList));
            }
            // Without song-following in the all-songs mode, nothing else would load a track after
            // the rebuild, so one is loaded here with annotation length included when the song is
            // dirty.
            if(!changeWithSong && playlistMode != 0) {
                Song song = host.getCurrentSong();
                loadCurrentTrack(song != null && song.dirty);
            }
        };
        if(activePlayer != null && activePlayer.isPlaying()) {
            stopPlayers(true, r);
        }
        else {
            r.run();
        }
    }

    public void applyExperimentalAudio() {
        // All players stop before being rebuilt, so the experimental engine setting applies to
        // fresh players.
        stopPlayers(true, () -> {
            resetPlayers();
            if(AudioSettings.enableExperimentalAudio) {
                tempoShiftButton.setVisibility(View.VISIBLE);
                pitchShiftButton.setVisibility(View.VISIBLE);
            }
            else {
                tempoShiftButton.setVisibility(View.GONE);
                pitchShiftButton.setVisibility(View.GONE);
            }
            refreshPlaylist();
            loadSong(host.getCurrentSong(), host.getCurrentPage() == 0, false);

            // This flag goes to the default shared preferences, not the panel's private file.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("enable_experimental_audio", AudioSettings.enableExperimentalAudio);
            AppUtils.applyPreferences(editor);
        });
    }

    protected synchronized void loadAllSongTracks() {
        // Concatenates the tracks of every setlist song in setlist order; with no setlist, the
        // playlist is set to an empty list.
        ArrayList<SetlistItem> trackList = new ArrayList<>();
        SongList songs = host.getSetlist();
        if(songs != null) {
            for (Song song : songs.songs) {
                trackList.addAll(song.annotations);
            }
        }
        addTracksToPlaylist(playlist.setTracks(trackList));
    }

    @Override
    public void onClick(View view) {
        // Every tap on the panel first counts as activity for the fade logic, then is dispatched
        // by the view that was tapped.
        handleFadeTimer();
        if (view == btnSwitchLayout) {
            changeLayoutMode(true);
        } else if (view == btnMediaSettings) {
            openMediaSettings();
        } else if(view == btnHidePlayer) {
            hideByUser();
        } else if(view == btnPrev) {
            cancelAbSelection();
            playPreviousTrack();
        } else if(view == btnNext) {
            cancelAbSelection();
            playNextTrack();
        } else if(view == btnRepeat) {
            cycleRepeatMode();
        } else if(view == btnShowSingle) {
            // The two playlist buttons act like radio buttons: tapping the mode already active
            // does nothing.
            if(playlistMode != 0) {
                togglePlaylistMode();
            }
        } else if(view == btnShowMulti) {
            if(playlistMode != 1) {
                togglePlaylistMode();
            }
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == volumeSeekBar) {
            // The volume is saved once, when the finger lifts, rather than on every slider step.
            saveVolumeToDb();
        }
        else {
            super.onStopTrackingTouch(seekBar);
        }
    }

    protected void saveSettings() {
        SharedPreferences preferences = activity.getSharedPreferences("media_player_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("layout_mode", layoutMode);
        editor.putInt("playlist_mode", playlistMode);
        editor.putBoolean("auto_play_next", autoPlayNext);
        editor.putBoolean("change_with_song", changeWithSong);
        editor.putInt("fade_out", fadeOut);
        editor.putInt("fade_mode", fadeMode);
        editor.putFloat("transparency", transparency);
        editor.putBoolean("show_artist", showArtistInTitle);
        editor.putInt("repeat_mode", repeatMode);

        AppUtils.applyPreferences(editor);

        // Refreshes the overlay's playback text, which is shown only when showPlaybackOnPage is
        // set and a track is selected.
        if(host != null) {
            host.getOverlayController().setPlaybackText(timeView.getText().toString(),
                    AudioSettings.showPlaybackOnPage && currentTrack != null);
        }
    }

    protected void openMediaSettings() {
        // A pending auto-hide is cancelled so the panel does not fade while the settings dialog is
        // open.
        uiHandler.removeCallbacks(hideRunnable);
        PlaybackSettingsDialog dialog = new PlaybackSettingsDialog(activity, this);
        dialog.show();
    }

    @Override
    public boolean hasSecondaryPlayer() {
        return AudioSettings.enableCrossfade;
    }

    protected void scheduleAutoHide() {
        // Removing first keeps a single pending hide, so each call restarts the full 5000 ms
        // countdown.
        uiHandler.removeCallbacks(hideRunnable);
        uiHandler.postDelayed(hideRunnable, 5000);
    }

    @Override
    protected void applyAbRange() {
        super.applyAbRange();
        Song song = host.getCurrentSong();
        saveSongTrackToDb(song, getCurrentTrack());
    }

    protected void switchToSecondaryPlayer() {
        // Resets the crossfade state and records the start time and base volume that fadeRunnable
        // works from.
        loadFailed = false;
        fadeOutDone = false;

        mainVolume = 1.0f;
        secondaryVolume = 0.0f;

        pendingVolume = activePlayer.getPosition();
        fadeStartMs = System.currentTimeMillis();
        baseVolume = volume;

        crossfading = true;

        // Rotates the three slots. Example: A active in main, C in tertiary. A moves to tertiary
        // to fade out, C takes main's slot and becomes active. A secondary-slot player is swapped
        // the same way.
        PlayerWrapper old = tertiaryPlayer;
        tertiaryPlayer = activePlayer;
        if(activePlayer == mainPlayer) {
            mainPlayer = old;
        }
        else {
            secondaryPlayer = old;
        }
        activePlayer = old;

        uiHandler.post(fadeRunnable);
    }

    protected void applyLayout3() {
        Resources res = activity.getResources();
        // Layout 3 only swaps the icon and shows the playlist, keeping layout 2's arrangement of
        // the other views.
        btnSwitchLayout.setImageDrawable(res.getDrawable(DrawableIds.mp_layout_3_button));

        playlistLayout.setVisibility(View.VISIBLE);
    }

    protected void applyLayout1() {
        Activity activity = this.activity;
        Resources res = activity.getResources();
        // True for SMALL and NORMAL screen sizes, or when the size bits are unset; larger sizes
        // are false.
        boolean isSmallScreen = (host.getActivity().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
        int FIVE_DP = dpToPx(5);

        btnSwitchLayout.setImageDrawable(res.getDrawable(DrawableIds.mp_layout_1_button));

        playlistLayout.setVisibility(View.GONE);

        // The compact layout drops the album art; applyLayout2 adds it back. Android does not
        // allow adding a view that already has a parent, so the two must alternate.
        mediaPlayerLayout.removeView(albumArtView);

        // Title text
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(FIVE_DP, FIVE_DP, 0, 0);
        layoutParams.addRule(RelativeLayout.LEFT_OF, ViewIds.topButtonsLayout);
        titleTextLayout.setLayoutParams(layoutParams);

        // Middle buttons
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) positionAbButton.getLayoutParams();
        // The A-B buttons keep their current width as a square size when they move between rows.
        int btnWidth = btnParams.width;
        middleButtonsLayout.removeView(abRepeatButton);
        middleButtonsLayout.removeView(positionAbButton);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(btnWidth, btnWidth);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        // Both A-B buttons are inserted at index 0, so abRepeatButton, added second, ends up first
        // in the top row.
        topButtonsLayout.addView(positionAbButton, 0, lParams);

        lParams = new LinearLayout.LayoutParams(btnWidth, btnWidth);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        topButtonsLayout.addView(abRepeatButton, 0, lParams);

        middleButtonsLayout.setVisibility(View.GONE);

        if(isSmallScreen) {
            // On small and normal screens the repeat button is hidden in this layout to save room;
            // applyLayout2 shows it again.
            btnRepeat.setVisibility(View.GONE);
        }

        // Playback Controls
        int playbackIndex = mediaPlayerLayout.indexOfChild(playbackButtonsLayout);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(FIVE_DP, FIVE_DP, FIVE_DP, FIVE_DP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.topButtonsLayout);
        mediaPlayerLayout.removeView(playbackButtonsLayout);
        // Re-adds the playback buttons one position earlier than before, now right-aligned under
        // the top buttons.
        mediaPlayerLayout.addView(playbackButtonsLayout, playbackIndex-1, layoutParams);

        // Playback layout
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(FIVE_DP, FIVE_DP*2, 0, 0);
        layoutParams.addRule(RelativeLayout.LEFT_OF, ViewIds.playbackButtonsLayout);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.titleTextLayout);
        playbackLayout.setLayoutParams(layoutParams);
        // Stacks the seek bar above the time label; the bar fills the width and the time is
        // right-aligned under it.
        playbackLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams seekBarParams = (LinearLayout.LayoutParams) playSeekBar.getLayoutParams();
        seekBarParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playSeekBar.setLayoutParams(seekBarParams);
        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
        timeParams.gravity = Gravity.RIGHT;
        timeView.setLayoutParams(timeParams);
    }

    protected void applyLayout2() {
        Activity activity = this.activity;
        Resources res = activity.getResources();
        int FIVE_DP = dpToPx(5);
        int TEN_DP = dpToPx(10);
        int FIFTEEN_DP = dpToPx(15);

        btnSwitchLayout.setImageDrawable(res.getDrawable(DrawableIds.mp_layout_2_button));

        // Puts back the album art that applyLayout1 removed; this needs the compact layout to have
        // run first.
        mediaPlayerLayout.addView(albumArtView);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, FIVE_DP, FIVE_DP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topButtonsLayout.setLayoutParams(layoutParams);

        // Title text
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean isSmallScreen = (host.getActivity().getResources().getConfiguration().screenLayout &
                                 Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
        // Large screens place the title to the right of the album art with a 15 dp left margin;
        // small screens drop that rule and use 5 dp.
        layoutParams.setMargins(isSmallScreen ? FIVE_DP : FIFTEEN_DP, TEN_DP, FIVE_DP, 0);
        if(!isSmallScreen) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.ivAlbumArt);
        }
        btnRepeat.setVisibility(View.VISIBLE);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.topButtonsLayout);
        titleTextLayout.setLayoutParams(layoutParams);

        // Middle buttons
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) positionAbButton.getLayoutParams();
        int btnWidth = btnParams.width;
        // Takes the A-B buttons out of the top row where applyLayout1 placed them and adds them
        // back to the middle row.
        topButtonsLayout.removeView(abRepeatButton);
        topButtonsLayout.removeView(positionAbButton);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(btnWidth, btnWidth);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        lParams.leftMargin = isSmallScreen ? dpToPx(3) : TEN_DP;
        middleButtonsLayout.addView(positionAbButton, 0, lParams);

        lParams = new LinearLayout.LayoutParams(btnWidth, btnWidth);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        if(isSmallScreen) {
            lParams.leftMargin = dpToPx(8);
        }
        middleButtonsLayout.addView(abRepeatButton, 0, lParams);

        middleButtonsLayout.setVisibility(View.VISIBLE);

        // Playback layout
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(isSmallScreen ? FIVE_DP : TEN_DP, FIVE_DP, FIVE_DP, 0);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.middleButtonsLayout);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, ViewIds.ivAlbumArt);
        playbackLayout.setLayoutParams(layoutParams);
        playbackLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Playback Controls
        int playbackIndex = mediaPlayerLayout.indexOfChild(playbackButtonsLayout);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, isSmallScreen ? FIVE_DP : TEN_DP, 0, isSmallScreen ? FIVE_DP : FIFTEEN_DP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.playbackLayout);
        mediaPlayerLayout.removeView(playbackButtonsLayout);
        // Re-adds the playback buttons one position later than before, centred below the playback
        // row.
        mediaPlayerLayout.addView(playbackButtonsLayout, playbackIndex+1, layoutParams);

        LinearLayout.LayoutParams seekBarParams = (LinearLayout.LayoutParams) playSeekBar.getLayoutParams();
        // Width 0 replaces layout 1's MATCH_PARENT now that the seek bar shares a horizontal row
        // with the time.
        seekBarParams.width = 0;
        playSeekBar.setLayoutParams(seekBarParams);

        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
        timeParams.gravity = Gravity.CENTER_VERTICAL;
        timeView.setLayoutParams(timeParams);
    }

    @Override
    public SetlistItem getSecondaryTrack() {
        // Returns no next track when looping a single track, since the same track plays again.
        if (repeatMode==2) {
            return null;
        }

        // A next track exists unless the current one is last, with an exception for playlist
        // repeat, which wraps. With changeWithSong, a next track from another song is not
        // returned.
        boolean playNow = !playlist.isLastTrack() || repeatMode==1;
        boolean shouldShow = playNow;
        if (playNow && changeWithSong) {
            Song song = host.getCurrentSong();
            if(song == null || !song.annotations.contains(playlist.getNextTrack(true)))
                shouldShow = false;
        }

        return shouldShow ? playlist.getNextTrack(repeatMode==1) : null;
    }

    protected void togglePlaylistMode() {
        // Toggles between 0 and 1, updates the buttons and drag mode, then rebuilds the list and
        // reloads the current song before saving.
        playlistMode++;
        if(playlistMode > 1) {
            playlistMode = 0;
        }
        boolean singleEnabled = (playlistMode == 0);
        btnShowSingle.setChecked(singleEnabled);
        btnShowMulti.setChecked(!singleEnabled);
        btnManageTracks.setEnabled(singleEnabled);
        btnManageTracks.setAlpha(singleEnabled ? 1f : 0.3f);
        playlist.setDragMode(singleEnabled);
        resetUi();
        refreshPlaylist();
        loadSong(host.getCurrentSong(), host.getCurrentPage() == 0, false);
        saveSettings();
    }

    protected void cycleRepeatMode() {
        // Cycles off, playlist repeat, track repeat and back to off, showing the new mode's title.
        repeatMode++;

        if (repeatMode > 2) {
            repeatMode = 0;
        }

        Resources res = activity.getResources();
        switch (repeatMode) {
            case 0:
                btnRepeat.setImageDrawable(res.getDrawable(DrawableIds.media_repeat));
                btnRepeat.setChecked(false);
                showTitleTemporarily(activity.getString(StringResourceIds.repeat_off));
                break;
            case 1:
                btnRepeat.setImageDrawable(res.getDrawable(DrawableIds.media_repeat));
                btnRepeat.setChecked(true);
                showTitleTemporarily(activity.getString(StringResourceIds.repeat_playlist));
                break;
            case 2:
                btnRepeat.setImageDrawable(res.getDrawable(DrawableIds.media_repeat_one));
                btnRepeat.setChecked(true);
                showTitleTemporarily(activity.getString(StringResourceIds.repeat_track));
                break;
        }

        saveSettings();
    }

    protected void saveVolumeToDb() {
        try {
            Song song = host.getCurrentSong();
            if(song == null) {
                return;
            }

            // Track and volume are copied into final locals before the background task, so later
            // changes to the fields do not affect what is saved.
            final SetlistItem track = currentTrack;
            final float tempVolume = volume;
            // Tracks with a negative entry id are not saved.
            if(track == null || track.getEntryId() < 0) {
                return;
            }

            // The volume is kept on the track through its setSpeed value, which onTrackReady reads
            // back with getSpeed.
            track.setSpeed(tempVolume);

            host.getExecutor().execute(() -> {
                try {
                    if (!host.getHost().database.updateAudioVolume(track, tempVolume)) {
                        // The database call runs on the executor, so the failure dialog is posted
                        // back to the UI thread.
                        activity.runOnUiThread(() -> {
                            AppUtils.showMessageDialog(activity,
                                activity.getString(StringResourceIds.db_update_failed));
                        });
                    }
                }
                catch(Exception ignored) {}
            });
        }
        catch(Exception ignored) {}
    }

    @Override
    protected boolean isLoopEnabled() {
        // Single-track repeat forces looping even when the base class would not loop.
        return repeatMode == 2 || super.isLoopEnabled();
    }

    @Override
    public void onTrackSelected(SetlistItem item) {
        currentTrack = item;

        if (currentTrack != null)
            timeSuffix = " / " + TimeFormat.formatDuration(currentTrack.getLength());
        else
            timeSuffix = "";
    }

    @Override
    protected void setPitchShift(SetlistItem track, int shift) {
        super.setPitchShift(track, shift);
        Song song = host.getCurrentSong();
        saveSongTrackToDb(song, getCurrentTrack());
    }

    @Override
    protected void onTrackReady(boolean failed) {
        super.onTrackReady(failed);
        if(activePlayer == null || !activePlayer.isPrepared() || currentTrack == null) {
            return;
        }

        // Once the players settle, this copies the selected track's stored volume into volume when
        // crossfade has an inactive player, then refreshes the track state.
        Runnable r = () -> {
            if(hasSecondaryPlayer() && getInactivePlayer() != null) {
                SetlistItem nextTrack = getCurrentTrack();
                if (nextTrack != null) {
                    volume = nextTrack.getSpeed();
                }
                refreshTrackState();
            }
        };

        if(!failed) {
            // Single-track repeat restarts the same track instead of advancing.
            if(repeatMode == 2) {
                restartPlayback();
            }
            else if(repeatMode == 1 && playlist.isLastTrack()) {
                // Wrapping from the last track moves playback back to the main player and resets
                // the list to its first track.
                if(activePlayer == secondaryPlayer) {
                    activePlayer = mainPlayer;
                }
                playlist.resetCurrent();
                if(autoPlayNext) {
                    startPlayback();
                }
            }
            else {
                // At the end with no playlist repeat, playback returns to the main slot and the
                // players stop.
                if(playlist.isLastTrack()) {
                    activePlayer = mainPlayer;
                    stopPlayers(false, r);
                    return;
                }
                if(AudioSettings.enableCrossfade) {
                    // With crossfade on, the active slot flips between main and secondary for the
                    // next track.
                    activePlayer = (activePlayer == mainPlayer) ? secondaryPlayer : mainPlayer;
                }

                boolean sameSong = !changeWithSong;
                if(changeWithSong) {
                    Song song = host.getCurrentSong();
                    // Reached only when isLastTrack() was false, and checks whether the next track
                    // belongs to the current song; otherwise playback stops instead of moving into
                    // another song.
                    sameSong = (song != null && song.annotations.contains(playlist.tracks.get(playlist.currentIndex+1)));
                }

                if(!sameSong) {
                    stopPlayers(false, r);
                    return;
                }
                playlist.playNext(repeatMode==1);
                // With crossfade on, the next track starts even if autoPlayNext is off.
                if(autoPlayNext || AudioSettings.enableCrossfade) {
                    startPlayback();
                }
                else {
                    loadCurrentTrack(false);
                }
            }
        }
        else {
            // After a failed load, playback falls back to the main player slot.
            activePlayer = mainPlayer;
        }
        r.run();
    }

    protected void saveSongToDb(Song song) {
        try {
            host.getExecutor().execute(() -> {
                try {
                    if (!host.getHost().database.saveAudioFiles(song, false, false)) {
                        AppUtils.showDialogOnUiThread(activity
                                , activity.getString(StringResourceIds.db_update_failed));
                    }
                }
                catch(Exception ignored) {}
            });
        }
        catch(Exception ignored) {}
    }

    @Override
    public View getView() {
        return panelView;
    }

    public synchronized void onSongAdded(Song song) {
        if(playlistMode == 1) {
            playlist.tracks.addAll(song.annotations);
            addTracksToPlaylist(playlist.setTracks(playlist.tracks));
        }
    }

    @Override
    public void onTrackListTouch() {
        handleFadeTimer();
    }

    public void loadSong(Song song, boolean inclAnnotationLength, boolean forced) {
        if(AudioSettings.disableAudioMode == 2 ||
           (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
            return;
        }

        Runnable r = () -> {
            if(playlistMode == 0) {
                // We load the song track if we're in the right playlist mode
                ArrayList<SetlistItem> list = song == null ? new ArrayList<>() : song.annotations;
                // Compares list references, so the list is rebuilt only when the song's track list
                // is a different object from the one shown.
                if(playlist.tracks != list) {
                    addTracksToPlaylist(playlist.setTracks(list));
                }
                loadCurrentTrack(song != null && song.dirty && inclAnnotationLength);
            }
            else if(changeWithSong && song != null && song.annotations.size() > 0) {
                // In the all-songs mode, the first track of the new song is selected at its
                // position in the combined list.
                SetlistItem track = song.annotations.get(0);
                int newIndex = playlist.tracks.indexOf(track);
                playlist.selectTrack(newIndex);
                loadCurrentTrack(song.dirty && inclAnnotationLength);
            }
        };

        // Nothing changes when neither song-following nor the single-song mode is active, so
        // playback carries on across songs.
        if(changeWithSong || playlistMode == 0) {
            cancelAbSelection();
            // A forced change while playing crossfades into the new song's track instead of
            // stopping first.
            if(hasSecondaryPlayer() && isActivelyPlaying() && !crossfading && forced) {
                switchToSecondaryPlayer();
                r.run();
            }
            else {
                stopPlayers(true, r);
            }
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    protected void saveSongTrackToDb(Song song, SetlistItem item) {
        try {
            host.getExecutor().execute(() -> {
                try {
                    if (!host.getHost().database.saveAudioFile(song, item)) {
                        AppUtils.showDialogOnUiThread(activity
                                , activity.getString(StringResourceIds.db_update_failed));
                    }
                }
                catch(Exception ignored) {}
            });
        }
        catch(Exception ignored) {}
    }

    public void setFadeMode(int mode) {
        if(mode != fadeMode) {
            fadeMode = mode;
            if(fadeOut == 2) {
                scheduleAutoHide();
            }
        }
    }

    @Override
    public boolean adjustVolume(float delta) {
        if(super.adjustVolume(delta)) {
            saveVolumeToDb();
            return true;
        }
        return false;
    }

    protected void addTracksToPlaylist(ArrayList<SetlistItem> items) {
        // An empty list returns before a transaction is opened.
        if(items.size() == 0) {
            return;
        }

        // All timing updates run in one transaction; any exception ends it with false so none of
        // them are kept.
        host.getHost().database.beginTransaction();
        try {
            for (SetlistItem item : items) {
                host.getHost().database.updateAudioTiming(item);
            }
            host.getHost().database.endTransaction(true);
        } catch (Exception e) {
            host.getHost().database.endTransaction(false);
        }
    }

    @Override
    protected void setTempoSpeed(SetlistItem track, float value) {
        super.setTempoSpeed(track, value);
        Song song = host.getCurrentSong();
        saveSongTrackToDb(song, getCurrentTrack());
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, with density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void setTimeLabel(String time, boolean allowMultiLine) {
        // The playback time goes to the host overlay instead of the panel's own label.
        if(host != null) {
            host.getOverlayController().setPlaybackText(time, allowMultiLine);
        }
    }

    public void setTransparency(float alpha) {
        float oldAlpha = transparency;
        transparency = alpha;

        // The new alpha is applied at once only while the panel is dimmed and visible; otherwise
        // it takes effect at the next fade.
        if (fadeMode == 1 && isVisible()) {
            ViewUtils.animateAlpha(panelView, oldAlpha, transparency, 0, false);
            currentAlpha = transparency;
        }
    }

    @Override
    public void onTrackPlay(SetlistItem item, int index) {
        playTrack(item, index, false);
    }

    public void playTrackAtIndex(SetlistItem item, int index, int position) {
        // Set before playTrack so the new track starts from this position.
        resumePositionMs = position;
        playTrack(item, index, true);
    }

    @Override
    public void onManageTracks() {
        if(playlistMode == 1) {
            return;
        }

        Song song = host.getCurrentSong();
        if(song == null) {
            return;
        }

        host.pauseRendering();
        Intent intent = new Intent(activity, SongEditorActivity.class);
        // The host's selected index is cleared before the editor opens for the current song, with
        // the tab index and request code passed as written.
        host.getHost().selectedIndex = -1;
        intent.putExtra("com.quabevel.mobilesheetspro.SongId", song.index);
        intent.putExtra("com.quabevel.mobilesheetspro.TabIndex", 2);
        activity.startActivityForResult(intent, 102);
    }

    public void playTrack(final SetlistItem item, final int index, final boolean overrideAutoSong) {
        // Choosing the track that is already current restarts it instead of switching.
        if (item != currentTrack) {
            // While playing with crossfade on, the new track is selected and started on the
            // rotated player, and the old one fades out.
            if(hasSecondaryPlayer() && isActivelyPlaying() && !crossfading) {
                applyVolumes();
                switchToSecondaryPlayer();
                playlist.selectTrack(index);
                startPlayback();
            }
            else {
                if(hasSecondaryPlayer()) {
                    releaseTertiaryPlayer();
                }

                boolean wasPlaying = isActivelyPlaying();
                stopPlayers(true, () -> {
                    playlist.selectTrack(index);

                    if (wasPlaying) {
                        startPlayback();
                    } else {
                        // When nothing was playing, the track is only loaded, with
                        // overrideAutoSong passed as loadCurrentTrack's flag.
                        loadCurrentTrack(overrideAutoSong);
                    }
                });
            }
        }
        else {
            restartPlayback();
        }
    }

    public interface MediaPanelListener {
        public void onShow();

        public void onHide();
    }

    @Override
    public void onTrackMoved(int fromPos, int toPos) {
        Song song = host.getCurrentSong();
        if(song == null) {
            return;
        }

        // Reordering during a crossfade ends the crossfade and restores the active player's volume
        // and channel levels once the players stop.
        if(crossfading) {
            releaseTertiaryPlayer();
            stopPlayers(false, () -> {
                activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
            });
        }

        // The new track order is saved with the song in the background.
        saveSongToDb(song);
    }
}
