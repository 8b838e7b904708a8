/*
 * Drives a popup of audio playback controls whose buttons, seek bars and title view steer up to
 * three PlayerWrapper instances: main, secondary and tertiary. activePlayer names the wrapper
 * being controlled, and getInactivePlayer returns the other of main and secondary. The tertiary
 * wrapper is released and refilled around crossfades. Subclasses supply the current and secondary
 * SetlistItem, and per-track state lives on that item: the hidden flag turns on the A-B loop, the
 * group and section ids hold the A and B positions in absolute milliseconds, speed holds the
 * volume and notes hold the artist. UI events arrive through onClick and the seek-bar callbacks,
 * player events through onPlayerPrepared, onPlayerCompleted and onPlayerError, and timed work runs
 * as runnables posted on uiHandler; initViews must run before anything touches the views.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.DurationPickerDialog;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;
import com.quabevel.mobilesheetspro.ui.views.NotchedSeekBar;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class AudioPlayerControls extends AnchoredPopup implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, PlayerStateListener {

    /**
     * Set by showTitleTemporarily; while it is true, updateTitle leaves the title alone and the
     * stop callback in stopPlayers does not clear it.
     */
    protected boolean titleOverridden = false;

    protected ImageView albumArtView;
    protected TextView titleView;
    protected TintableImageButton abRepeatButton;
    protected TintableImageButton positionAbButton;
    protected TintableImageButton pitchShiftButton;
    protected TintableImageButton tempoShiftButton;
    protected ImageButton volumeButton;
    protected TintableImageButton panButton;

    protected SeekBar volumeSeekBar;
    protected NotchedSeekBar playSeekBar;
    protected TextView timeView;
    protected ImageButton playButton;
    protected ImageButton pauseButton;
    protected ImageButton stopButton;

    protected ImageButton rewindButton;
    protected ImageButton forwardButton;

    /**
     * The main and secondary wrappers are the two that activePlayer and getInactivePlayer choose
     * between; releasePlayers nulls them and onHostResume rebuilds the main one.
     */
    protected PlayerWrapper mainPlayer;
    protected PlayerWrapper secondaryPlayer;
    protected PlayerWrapper activePlayer;

    protected boolean useMono;

    protected PlayerWrapper tertiaryPlayer;

    /**
     * Configured and used only below API 16; newer devices fade the title with a
     * ViewPropertyAnimator in showTitleTemporarily instead.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    protected Bitmap albumBitmap = null;
    protected boolean seeking = false;
    protected boolean muted = false;
    /**
     * Playback volume in the range 0 to 1; the volume seek bar shows it times 100, so 0.75 appears
     * as progress 75.
     */
    protected float volume = 0.75f;
    protected float defaultVolume = 0.75f;

    /**
     * Absolute position to restore on the next prepare of the active player, or -1 for none;
     * releasePlayers sets it, onPlayerPrepared consumes it and resetUi clears it.
     */
    protected int resumePositionMs = -1;
    /**
     * Maximum of the play seek bar, equal to the track length in whole seconds capped at 300; it
     * stays 100 until a track is loaded or refreshed.
     */
    protected int seekMax = 100;
    /**
     * Set by loadCurrentTrack; onPlayerPrepared checks it, clears it and starts playback once the
     * new file is ready.
     */
    protected boolean resumeOnLoad = false;

    protected UiHandler uiHandler;

    /**
     * Appended to every formatted time written to timeView.
     */
    public String timeSuffix = "";

    protected Drawable positionADrawable;
    protected Drawable positionBDrawable;
    protected Drawable defaultAlbumArt;
    /**
     * True between enterAbSelection and applyAbRange or cancelAbSelection, while the title shows
     * the place-B prompt.
     */
    boolean abSelectionMode = false;
    /**
     * Volumes restored to the active and inactive players when toggleMute unmutes; onTrackReady
     * resets them to volume and 0.
     */
    protected float mainVolume = 1.0f;
    protected float secondaryVolume = 0.0f;
    /**
     * While true, pause, restart, stop and a seek-bar drag first call releaseTertiaryPlayer, which
     * clears this flag.
     */
    protected boolean crossfading = false;
    protected float pendingVolume = 0.0f;
    protected float baseVolume = 1.0f;
    /**
     * Both flags are cleared by releaseTertiaryPlayer; onPlayerError sets loadFailed when the
     * active player fails during a crossfade.
     */
    protected boolean loadFailed = false;
    protected boolean fadeOutDone = false;

    RepeatTouchListener rewindRepeater;
    RepeatTouchListener forwardRepeater;
    /**
     * Per-channel balance levels from the balance dialog; at most one of them drops below 1 and
     * every setVolume call passes both.
     */
    protected float leftLevel = 1.0f;
    protected float rightLevel = 1.0f;
    protected boolean showArtistInTitle = true;

    /**
     * Label strings read once in the constructor so the click handlers can show them without
     * further resource lookups.
     */
    protected String placeBLabel;
    protected String startLabel;
    protected String pauseLabel;
    protected String stopLabel;
    protected String resumeLabel;
    protected String restartLabel;
    protected long fadeStartMs;

    public AudioPlayerControls(Activity activity, int layoutId, int popupId) {
        super(activity, layoutId, popupId);

        Resources res = this.activity.getResources();

        // density is a final field, so the constructor is its only place of assignment.
        density = res.getDisplayMetrics().density;

        // UiHandler is built here, so the handler runs messages on the looper of the thread that
        // constructs these controls.
        uiHandler = new UiHandler(this);

        positionADrawable = ContextCompat.getDrawable(activity, DrawableIds.position_a_button);
        positionBDrawable = ContextCompat.getDrawable(activity, DrawableIds.position_b_button);
        defaultAlbumArt = new BitmapDrawable(res, AlbumArtUtils.getUnknownAlbumArt(this.activity));

        placeBLabel = res.getString(StringResourceIds.place_b_pos);
        startLabel = res.getString(StringResourceIds.start_playback);
        pauseLabel = res.getString(StringResourceIds.pause_playback);
        stopLabel = res.getString(StringResourceIds.stop_playback);

        resumeLabel = res.getString(StringResourceIds.resume_playback);
        restartLabel = res.getString(StringResourceIds.restart_playback);
    }

    /**
     * Looks up every control on the activity, creates any missing players, wires listeners and
     * sets the initial visibility; it must run before any method that reads the view fields.
     */
    protected void initViews() {
        albumArtView = activity.findViewById(ViewIds.ivAlbumArt);

        titleView = activity.findViewById(ViewIds.tvTitle);
        abRepeatButton = activity.findViewById(ViewIds.btn_ab_repeat);
        positionAbButton = activity.findViewById(ViewIds.btn_position_ab);

        pitchShiftButton = activity.findViewById(ViewIds.btn_pitch_shift);
        tempoShiftButton = activity.findViewById(ViewIds.btn_tempo_shift);
        volumeButton = activity.findViewById(ViewIds.btnVolume);
        panButton = activity.findViewById(ViewIds.btnPanAudio);

        volumeSeekBar = activity.findViewById(ViewIds.seekVolume);
        playSeekBar = activity.findViewById(ViewIds.seekPlay);
        timeView = activity.findViewById(ViewIds.tvTime);

        playButton = activity.findViewById(ViewIds.btnPlay);
        pauseButton = activity.findViewById(ViewIds.btnPause);
        stopButton = activity.findViewById(ViewIds.btnStop);
        rewindButton = activity.findViewById(ViewIds.btnRewind);
        forwardButton = activity.findViewById(ViewIds.btnFF);

        // The main wrapper is created only when absent, so calling initViews again keeps a player
        // that already holds a loaded file.
        if (mainPlayer == null) {
            mainPlayer = new PlayerWrapper(activity, this);
            activePlayer = mainPlayer;
        }

        // The extra wrappers that crossfading needs exist only when the setting is on;
        // loadSecondaryPlayers and onHostResume can create them later.
        if (AudioSettings.enableCrossfade) {
            if (secondaryPlayer == null)
                secondaryPlayer = new PlayerWrapper(activity, this);
            if (tertiaryPlayer == null)
                tertiaryPlayer = new PlayerWrapper(activity, this);
        }

        // Volume 0.75 shows as progress 75 on a 0 to 100 bar.
        volumeSeekBar.setProgress((int) (volume * 100.0f));

        abRepeatButton.setOnClickListener(this);
        positionAbButton.setOnClickListener(this);
        pitchShiftButton.setOnClickListener(this);
        tempoShiftButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        panButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // The rewind and forward buttons get no click listener; the touch repeaters created here
        // are their only handlers.
        initRepeaters();

        volumeSeekBar.setOnSeekBarChangeListener(this);
        playSeekBar.setOnSeekBarChangeListener(this);

        // Below API 16 the fade waits 600 ms and then runs for 400 ms; the listener reacts when it
        // ends.
        if (DeviceCapabilities.isApiLevelBelow(16)) {
            fadeAnimation.setFillAfter(false);
            fadeAnimation.setAnimationListener(fadeListener);
            fadeAnimation.setDuration(400);
            fadeAnimation.setStartOffset(600);
        }

        // A TextView only scrolls a marquee while it is selected, so a long title can scroll.
        titleView.setSelected(true);

        timeView.setClickable(true);

        // The listener acts only on ACTION_UP and always returns false, so normal touch and click
        // handling of timeView still runs.
        timeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() != MotionEvent.ACTION_UP)
                    return false;
                if (v == timeView) {
                    // The track is captured so the callback can check that the user has not
                    // switched tracks while the dialog was open.
                    final SetlistItem track = getCurrentTrack();
                    if (track == null)
                        return false;
                    int oldMs = activePlayer.getPosition();
                    int maxMs = track.getLength();
                    if (maxMs > 0) {
                        // The picker starts at the current player position in whole seconds.
                        DurationPickerDialog dur = new DurationPickerDialog(activity, oldMs / 1000, (dialog, hours, mins, secs) -> {
                            // The picked time is relative to the track start; 1 h 2 min 3 s gives
                            // (3600 + 120 + 3) * 1000 = 3,723,000 ms.
                            int desiredMs = (hours * 60 * 60 + mins * 60 + secs) * 1000;
                            try {
                                if (track == getCurrentTrack()) {
                                    // A time past the track length is clamped to the length, so
                                    // the seek can never go beyond the end of the track.
                                    if (desiredMs > track.getLength()) {
                                        desiredMs = track.getLength();
                                    }
                                    // The player takes absolute positions, so the start offset is
                                    // added, while updateSeekPosition takes the relative time.
                                    activePlayer.setPosition(track.getStartOffset() + desiredMs);
                                    updateSeekPosition(desiredMs);
                                }
                            } catch (Exception ignore) {
                            }
                        }, "");
                        // For a 125,000 ms track, maxSec is 125, giving limits of 0 hours, 2
                        // minutes and 59 seconds.
                        int maxSec = maxMs / 1000;
                        int maxHr = Math.min(23, maxSec / 3600);
                        int maxMin = Math.min(59, maxSec / 60);
                        int maxRemSec = Math.min(59, maxSec);
                        dur.setMaxValues(maxHr, maxMin, maxRemSec);
                        dur.show();
                    }
                }
                return false;
            }
        });

        // The tempo and pitch buttons appear only with the experimental audio setting on.
        if (AudioSettings.enableExperimentalAudio) {
            tempoShiftButton.setVisibility(View.VISIBLE);
            pitchShiftButton.setVisibility(View.VISIBLE);
        } else {
            tempoShiftButton.setVisibility(View.GONE);
            pitchShiftButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the track the controls play, or null when there is none; nearly every method returns
     * early on null.
     */
    public abstract SetlistItem getCurrentTrack();

    /**
     * Tells whether a second track is configured; when true the crossfade check runnable is posted
     * and secondary players are kept loaded.
     */
    public abstract boolean hasSecondaryPlayer();

    public abstract SetlistItem getSecondaryTrack();

    /**
     * Makes sure both extra wrappers exist, loads the secondary track into whichever of main and
     * secondary is inactive with the load flag false, and posts the crossfade check.
     */
    public void loadSecondaryPlayers() {
        if(hasSecondaryPlayer()) {
            if(secondaryPlayer == null) {
                secondaryPlayer = new PlayerWrapper(activity, this);
            }
            if(tertiaryPlayer == null) {
                tertiaryPlayer = new PlayerWrapper(activity, this);
            }
            Entry secondaryTrack = getSecondaryTrack();
            if(secondaryTrack != null) {
                PlayerWrapper inactivePlayer = getInactivePlayer();
                if(inactivePlayer != null) {
                    try {
                        inactivePlayer.load(activity, secondaryTrack.getFilePath(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            uiHandler.post(crossfadeCheckRunnable);
        }
    }

    /**
     * Resets the art, then reads it on a worker thread and hands the bitmap to the UI thread
     * through message 0 of uiHandler.
     */
    protected void loadAlbumArt() {
        final SetlistItem loadTrack = getCurrentTrack();
        if (loadTrack == null)
            return;
        // A new track ends any A-B selection in progress, so a half-set range is not applied to
        // the wrong track.
        cancelAbSelection();
        // load the bitmap
        (new Thread(new Runnable() {

            @Override
            public void run() {
                Bitmap tempBitmap;
                // getAlbumId fills the static artistName and mediaId that the next lines read, so
                // all three run under one lock on the class.
                synchronized (AlbumArtUtils.class) {
                    int albumId = AlbumArtUtils.getAlbumId(activity, loadTrack.getFilePath());
                    // An empty notes field is filled with the artist name, which updateTitle then
                    // shows as the artist prefix.
                    if(loadTrack.getNotes().length() == 0) {
                        loadTrack.setNotes(AlbumArtUtils.artistName);
                    }
                    tempBitmap = AlbumArtUtils.getAlbumArt(activity, albumId, AlbumArtUtils.mediaId);
                }
                // The bitmap is published only if the same track is still current, so a slow load
                // for an old track never replaces newer art.
                if (loadTrack == getCurrentTrack()) {
                    albumBitmap = tempBitmap;
                    uiHandler.sendEmptyMessage(0);
                }
            }
        })).start();
    }

    /**
     * Pauses playback only when the active player is prepared, then lets the wrapper react to the
     * host pausing.
     */
    public void onHostPause() {
        if (activePlayer != null && activePlayer.isPrepared())
            pausePlayback();
        if (activePlayer != null)
            activePlayer.onPause();
    }

    /**
     * Rebuilds the main player if releasePlayers had nulled it and reloads the current track
     * without starting it; onPlayerPrepared then restores resumePositionMs.
     */
    public void onHostResume() {
        if (mainPlayer == null) {
            mainPlayer = new PlayerWrapper(activity, this);
            activePlayer = mainPlayer;
            activePlayer.onResume();

            try {
                SetlistItem track = getCurrentTrack();
                if (track != null) {
                    mainPlayer.load(activity, track.getFilePath(), false);
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // With the main player still alive, control goes back to it, even if the secondary
            // player was active before.
            activePlayer = mainPlayer;
            activePlayer.onResume();
        }

        // The secondary player is rebuilt and loaded only if it was missing; the tertiary one is
        // left as is.
        if(hasSecondaryPlayer()) {
            if(secondaryPlayer == null) {
                secondaryPlayer = new PlayerWrapper(activity, this);
                try {
                    SetlistItem secondaryTrack = getSecondaryTrack();
                    if (secondaryTrack != null) {
                        secondaryPlayer.load(activity, secondaryTrack.getFilePath(), false);
                    }
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Pauses the active player and any prepared inactive one, first ending a crossfade in
     * progress.
     */
    public void pausePlayback() {
        // The flag is copied before releaseTertiaryPlayer clears it, so the pause callback still
        // knows that a crossfade was running.
        boolean crossfading = this.crossfading;
        if (crossfading) {
            releaseTertiaryPlayer();
        }

        // Nothing is paused when the active player is missing, not playing or already paused; the
        // tertiary player has still been released.
        if (activePlayer == null || !activePlayer.isPlaying() || activePlayer.mIsPaused)
            return;

        try {
            if (activePlayer.isPrepared()) {
                // After a crossfade the active player may sit below the user volume, so the
                // callback restores volume and balance once the pause completes.
                activePlayer.pause(false, crossfading ? () -> activePlayer.setVolume(volume, leftLevel, rightLevel, useMono) : null);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
        PlayerWrapper inactivePlayer = getInactivePlayer();
        if (inactivePlayer != null && inactivePlayer.isPrepared()) {
            try {
                inactivePlayer.pause(false, null);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes a paused or stopped player in place, or reloads the current file when the player
     * cannot resume it.
     */
    public void startPlayback() {
        if (activePlayer != null && activePlayer.isPlaying() && !activePlayer.mIsPaused && !activePlayer.mIsStopped) {
            return;
        }

        try {
            SetlistItem track = getCurrentTrack();
            if (track == null)
                return;
            // By precedence this reads (not paused and not stopped) or not prepared or another
            // file is loaded; a paused player holding the same file resumes, and any other case
            // reloads.
            if (!activePlayer.mIsPaused
                    && !activePlayer.mIsStopped
                    || !activePlayer.isPrepared()
                    || !activePlayer.mLoadedFile.equals(track.getFilePath())) {
                cancelAbSelection();
                // Loading with resumeOnLoad true means onPlayerPrepared starts playback once the
                // file is ready.
                if (!loadCurrentTrack(true)) {
                    AppUtils.showLongToast(activity, activity.getString(StringResourceIds.unable_to_load_file, track.getFilePath()));
                }
            } else {
                activePlayer.mIsPaused = false;
                activePlayer.mIsStopped = false;
                activePlayer.play();
                // Starts the periodic seek-bar refresh again, since a pause may have left none
                // pending.
                scheduleSeekSync();
                if (hasSecondaryPlayer()) {
                    // Removing before posting keeps at most one crossfade check pending.
                    uiHandler.removeCallbacks(crossfadeCheckRunnable);
                    uiHandler.post(crossfadeCheckRunnable);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses, seeks back to the track's cue point and starts again; the play step runs only after
     * the active player's pause has completed.
     */
    public void restartPlayback() {
        boolean crossfading = this.crossfading;
        boolean crossfadeEnabled = hasSecondaryPlayer();

        if (crossfadeEnabled) {
            // applyVolumes cancels pending crossfade steps and puts both main and secondary at the
            // user volume before the restart.
            applyVolumes();
        }

        if (this.crossfading) {
            releaseTertiaryPlayer();
        }

        if (activePlayer == null || !activePlayer.isPrepared()) {
            return;
        }

        Runnable playRunnable = () -> {
            try {
                if (crossfading)
                    activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
                // syncSeekState cues to the A point when the loop is on, otherwise to the start
                // offset, and updates the seek bar to match.
                syncSeekState(true);
                activePlayer.mIsPaused = false;
                activePlayer.mIsStopped = false;
                scheduleSeekSync();
                activePlayer.play();

                if (crossfadeEnabled) {
                    uiHandler.post(crossfadeCheckRunnable);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        };

        // A prepared inactive player is paused too, so only the restarted track is heard.
        if (crossfadeEnabled) {
            PlayerWrapper inactivePlayer = getInactivePlayer();
            if (inactivePlayer != null && inactivePlayer.isPrepared()) {
                try {
                    inactivePlayer.pause(false, null);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        }

        try {
            activePlayer.pause(false, playRunnable);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by reference, so the drawable is replaced only when another one is showing, such as
     * the B image set by enterAbSelection.
     */
    protected void resetPositionButton() {
        if (positionAbButton.getDrawable() != positionADrawable) {
            positionAbButton.setImageDrawable(positionADrawable);
        }
    }

    /**
     * Steps back 5 seconds without going below the track's start offset; positions here are
     * absolute and updateSeekPosition takes the relative time.
     */
    protected void rewind() {
        try {
            SetlistItem track = getCurrentTrack();
            if (track == null || activePlayer == null)
                return;

            int curMs = activePlayer.getPosition();
            int lowerBound = track.getStartOffset();
            // At or before the start offset there is nothing to rewind, so the call does nothing.
            if (curMs <= lowerBound)
                return;

            Runnable seekRunnable = () -> {
                // With the position at 12,000 ms and the start offset at 10,000 ms, the target
                // 7,000 is clamped to 10,000 and the seek bar shows 0.
                int desiredMs = curMs - 5000;
                if (desiredMs < lowerBound) {
                    desiredMs = lowerBound;
                }
                activePlayer.setPosition(desiredMs);
                updateSeekPosition(desiredMs - track.getStartOffset());
            };

            PlayerWrapper inactivePlayer = getInactivePlayer();
            // If the other player is still playing, as in a crossfade overlap, it is paused first
            // and the seek runs when that pause finishes.
            if (inactivePlayer != null && inactivePlayer.isPlaying()) {
                inactivePlayer.pause(false, seekRunnable);
            } else
                seekRunnable.run();

        } catch (Exception ignore) {
        }
    }

    /**
     * Steps forward 5 seconds, never past the track's end offset; with the position at 58,000 ms
     * and the end at 60,000 ms the target 63,000 is clamped to 60,000.
     */
    protected void fastForward() {
        try {
            SetlistItem track = getCurrentTrack();
            if (track == null || activePlayer == null)
                return;

            int curMs = activePlayer.getPosition();
            int upperBound = track.getEndOffset();
            if (curMs >= upperBound)
                return;

            Runnable seekRunnable = () -> {
                int desiredMs = curMs + 5000;
                if (desiredMs > upperBound) {
                    desiredMs = upperBound;
                }
                activePlayer.setPosition(desiredMs);
                updateSeekPosition(desiredMs - track.getStartOffset());
            };

            PlayerWrapper inactivePlayer = getInactivePlayer();
            if (inactivePlayer != null && inactivePlayer.isPlaying()) {
                inactivePlayer.pause(false, seekRunnable);
            } else
                seekRunnable.run();

        } catch (Exception ignore) {
        }
    }

    /**
     * The track's hidden flag serves as the A-B loop switch.
     */
    protected boolean isLoopEnabled() {
        SetlistItem track = getCurrentTrack();
        return track != null && track.isHidden();
    }

    /**
     * Static handler holding its owner by field; message 0 refreshes the title and album art, and
     * other codes are ignored.
     */
    public static class UiHandler extends Handler {
        AudioPlayerControls owner = null;

        public UiHandler(AudioPlayerControls player) {
            super();
            owner = player;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                owner.updateAlbumArt();
            }
        }
    }

    /**
     * Runs on the handler thread after loadAlbumArt has stored albumBitmap.
     */
    protected void updateAlbumArt() {
        updateTitle();
        albumArtView.setImageBitmap(albumBitmap);
    }

    /**
     * Binds the rewind and forward buttons to RepeatTouchListener wrappers around the seek
     * listeners, passing 100 to each.
     */
    protected void initRepeaters() {
        rewindRepeater = new RepeatTouchListener(new RewindSeekListener(this), rewindButton, 100);
        forwardRepeater = new RepeatTouchListener(new ForwardSeekListener(this), forwardButton, 100);
    }

    /**
     * Starts choosing an A-B range: the current position becomes the first notch, and the next
     * press of the position button calls applyAbRange.
     */
    protected void enterAbSelection() {
        SetlistItem track = getCurrentTrack();
        if (track == null || activePlayer == null)
            return;

        positionAbButton.setImageDrawable(activity.getResources().getDrawable(DrawableIds.position_b_button));
        positionAbButton.setChecked(true);
        titleView.setText(placeBLabel);

        // reset the seekbar
        playSeekBar.clearNotches();
        // The notch is the position relative to the track start as a fraction of the length;
        // 40,000 ms with a 10,000 ms offset on a 120,000 ms track gives 0.25.
        float startPos = (float) (activePlayer.getPosition() - track.getStartOffset()) / track.getLength();
        playSeekBar.addNotch(startPos);
        playSeekBar.setRangeEnabled(true);

        abSelectionMode = true;
    }

    /**
     * Removing any pending run first keeps a single seek-sync chain; nothing is scheduled without
     * a current track.
     */
    public void scheduleSeekSync() {
        uiHandler.removeCallbacks(seekSyncRunnable);
        if (getCurrentTrack() != null)
            uiHandler.postDelayed(seekSyncRunnable, 500);
    }

    /**
     * Flips the loop flag on the current track and applies it to the seek bar, the button and,
     * when a B point exists, the active player.
     */
    public void toggleAbRepeat() {
        SetlistItem track = getCurrentTrack();
        if (track == null)
            return;

        boolean endState = !track.isHidden();
        track.setHidden(endState);
        playSeekBar.setRangeEnabled(endState);

        // if the track doesn't have a b pos, this doesn't matter
        if (track.getSectionId() == 0) {
            abRepeatButton.setChecked(endState);
        } else {
            // When stopped or paused, the player is cued to the loop start, or to the track start
            // when the loop was just turned off.
            if (!isActivelyPlaying())
                seekToTrackStart(true, track);
            abRepeatButton.setChecked(endState);
            // enable/disable
            if (activePlayer != null) {
                if (endState)
                    activePlayer.loopBetween(track.getGroupId(), track.getSectionId());
                else
                    activePlayer.exitLoop();
            }
        }
    }


    /**
     * The resume position is taken from whichever of main or secondary is active, and
     * onPlayerPrepared consumes it on the next load. Each free runs through a captured local, so it
     * targets the right instance after the field is nulled.
     */
    public void releasePlayers(boolean cancelled) {

        // Read before mainPlayer is nulled; when the main player existed, its stopPlayers call
        // already ran, so the secondary one is freed directly.
        boolean hasMain = mainPlayer != null;

        if (mainPlayer != null) {
            if (mainPlayer.isPrepared() && activePlayer == mainPlayer) {
                resumePositionMs = mainPlayer.getPosition();
                SetlistItem currentTrack = getCurrentTrack();
                resumePositionMs += currentTrack == null ? 0 : currentTrack.getStartOffset();
            }
            PlayerWrapper closingPlayer = mainPlayer;
            // stopPlayers stops the active player and only then runs the callback that frees the
            // captured wrapper.
            stopPlayers(true, () -> closingPlayer.freeResources(cancelled));
            mainPlayer = null;
        }
        if (secondaryPlayer != null) {
            if (secondaryPlayer.isPrepared() && activePlayer == secondaryPlayer) {
                resumePositionMs = secondaryPlayer.getPosition();
                SetlistItem currentTrack = getCurrentTrack();
                resumePositionMs += currentTrack == null ? 0 : currentTrack.getStartOffset();
            }
            if (!hasMain) {
                PlayerWrapper closingPlayer = secondaryPlayer;
                stopPlayers(true, () -> closingPlayer.freeResources(cancelled));
            } else {
                secondaryPlayer.freeResources(false);
            }
            secondaryPlayer = null;
        }
        if (tertiaryPlayer != null) {
            // A tertiary player that is still playing is stopped through stopPlayers before it is
            // freed; otherwise it is freed at once.
            if (tertiaryPlayer.isPrepared() && tertiaryPlayer.isPlaying()) {
                PlayerWrapper closingPlayer = tertiaryPlayer;
                stopPlayers(true, () -> closingPlayer.freeResources(cancelled));
            } else {
                tertiaryPlayer.freeResources(cancelled);
            }
            tertiaryPlayer = null;
        }
    }

    /**
     * With true, cues the current track on the active player and shows its loop state; with false,
     * cues the secondary track on the inactive player.
     */
    protected void syncSeekState(boolean main_player) {
        SetlistItem track = main_player ? getCurrentTrack() : getSecondaryTrack();
        if (track == null)
            return;
        seekToTrackStart(main_player, track);

        if (main_player) {
            abRepeatButton.setChecked(track.isHidden());
        }
    }

    /**
     * Ends both the seek bar's range selection and the A-B mode, restoring the title that
     * enterAbSelection replaced.
     */
    protected void cancelAbSelection() {
        if (playSeekBar.isSelectingRange()) {
            playSeekBar.cancelRangeSelection();
        }

        if (abSelectionMode) {
            abSelectionMode = false;
            updateTitle();
        }
        resetPositionButton();
    }

    /**
     * The fade runnable is removed first so it cannot fire against a freed player. When crossfade
     * is enabled a fresh wrapper refills the slot, so the next crossfade has a player to use. The
     * crossfade flags always end up cleared.
     */
    protected void releaseTertiaryPlayer() {
        uiHandler.removeCallbacks(fadeRunnable);

        loadFailed = false;
        fadeOutDone = false;
        if (tertiaryPlayer != null) {
            // A playing tertiary player is paused first and freed in the callback, through a
            // captured local because the field is replaced just below.
            if (tertiaryPlayer.isPlaying()) {
                final PlayerWrapper inner = tertiaryPlayer;
                tertiaryPlayer.pause(true, () -> inner.freeResources(false));
            } else
                tertiaryPlayer.freeResources(false);

            if (AudioSettings.enableCrossfade)
                tertiaryPlayer = new PlayerWrapper(activity, this);
            else
                tertiaryPlayer = null;
        }
        crossfading = false;
    }

    /**
     * Routes each control's click to its action; the rewind and forward buttons are served by
     * their touch repeaters instead.
     */
    @Override
    public void onClick(View v) {
        if (v == abRepeatButton) {
            toggleAbRepeat();
        } else if (v == positionAbButton) {
            // The position button works in two steps: the first press sets A, the second applies
            // the range.
            if (abSelectionMode)
                applyAbRange();
            else
                enterAbSelection();
        } else if (v == volumeButton) {
            toggleMute();
        } else if (v == panButton) {
            // Converts the levels into a 0 to 1 balance for the dialog; leftLevel 0.6 gives 1 -
            // 0.6 = 0.4, then 0.5 + 0.2 = 0.7, shown as 70.
            float relativeRatio;
            if (leftLevel < 1.0f) {
                relativeRatio = 1.0f - leftLevel;
                relativeRatio = 0.5f + relativeRatio / 2.0f;
            } else if (rightLevel < 1.0f) {
                relativeRatio = 1.0f - rightLevel;
                relativeRatio = 0.5f - relativeRatio / 2.0f;
            } else
                relativeRatio = 0.5f;
            new BalanceDialog(activity, (balanceVal, saveToDefault, monoSelected) -> {
                // The reverse mapping: 70 gives temp 0.7, so leftLevel = 1 - 0.2 * 2 = 0.6 and
                // rightLevel stays 1; 50 leaves both at 1.
                float temp = balanceVal / 100.0f;
                if (temp <= 0.5f)
                    leftLevel = 1.0f;
                else
                    leftLevel = 1.0f - (temp - 0.5f) * 2.0f;
                if (temp >= 0.5f)
                    rightLevel = 1.0f;
                else
                    rightLevel = 1.0f - (0.5f - temp) * 2.0f;
                useMono = monoSelected;
                // The balance goes to every existing wrapper, so it carries over when the active
                // player changes.
                if (mainPlayer != null) {
                    mainPlayer.setBalance(leftLevel, rightLevel, useMono);
                }
                if (secondaryPlayer != null) {
                    secondaryPlayer.setBalance(leftLevel, rightLevel, useMono);
                }
                if (tertiaryPlayer != null) {
                    tertiaryPlayer.setBalance(leftLevel, rightLevel, useMono);
                }
                // Saving as default writes the levels and mono flag to the media_player_settings
                // preferences.
                if (saveToDefault) {
                    SharedPreferences prefs = activity.getSharedPreferences("media_player_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("left_level", leftLevel);
                    editor.putFloat("right_level", rightLevel);
                    editor.putBoolean("use_mono", useMono);
                    AppUtils.applyPreferences(editor);
                }
            }, (int) (relativeRatio * 100), AudioSettings.enableExperimentalAudio, useMono).showAt(panButton);
        } else if (v == playButton) {
            // An unprepared player shows the load error, except while it is still preparing, when
            // the press is ignored.
            if (activePlayer == null || !activePlayer.isPrepared()) {
                if (activePlayer == null || !activePlayer.isPreparing()) {
                    final Entry track = getCurrentTrack();
                    if (track != null)
                        AppUtils.showLongToast(activity, activity.getString(StringResourceIds.unable_to_load_file, track.getFilePath()));
                }
            } else {
                // Pressing play while playing restarts from the cue point; otherwise the title
                // says resume or start before playback begins.
                if (activePlayer.isPlaying() && !activePlayer.mIsPaused) {
                    restartPlayback();
                    showTitleTemporarily(restartLabel);
                } else {
                    if (activePlayer.mIsPaused && !activePlayer.mIsStopped)
                        showTitleTemporarily(resumeLabel);
                    else
                        showTitleTemporarily(startLabel);
                    startPlayback();
                }
            }
        } else if (v == pauseButton) {
            // Pause acts only on a player that is playing and not stopped, and toggles between
            // pause and resume.
            if (activePlayer == null || !activePlayer.isPlaying() || activePlayer.mIsStopped)
                return;

            if (!activePlayer.mIsPaused) {
                pausePlayback();
                showTitleTemporarily(pauseLabel);
            } else {
                showTitleTemporarily(resumeLabel);
                startPlayback();
            }
        } else if (v == stopButton) {
            // Stop is ignored unless the player is playing or paused; with removing false,
            // stopPlayers pauses and cues to the start rather than releasing anything.
            if (activePlayer == null || (!activePlayer.isPlaying() && !activePlayer.mIsPaused))
                return;
            stopPlayers(false, null);
            showTitleTemporarily(stopLabel);
        } else if (v == pitchShiftButton) {
            SetlistItem track = getCurrentTrack();
            if (track == null || activePlayer == null)
                return;

            // Pitch and tempo changes need the native engine; otherwise a toast explains that they
            // are not supported.
            if (activePlayer.mUsingNative) {
                // Pitch is picked in semitones from -12 to 12, starting at the track's transpose
                // value.
                InputNumberDialog numberPicker = new InputNumberDialog(
                        activity, activity.getString(StringResourceIds.pitch_shift_title),
                        track.getTranspose(), -12, 12,
                        new PlaylistItemListener(this),
                        pitchShiftButton);
                numberPicker.show();

            } else {
                AppUtils.showLongToast(activity, activity.getString(StringResourceIds.pitch_shift_not_supported));
            }
        } else if (v == tempoShiftButton) {
            SetlistItem track = getCurrentTrack();
            if (track == null || activePlayer == null)
                return;

            if (activePlayer.mUsingNative) {
                // Tempo is edited as an integer percentage from 1 to 300; the 0.01 scale shows a
                // tempo of 1.0 as 100 and displays it as 1.00.
                InputNumberDialog numberPicker = new InputNumberDialog(
                        activity, activity.getString(StringResourceIds.tempo_shift_title),
                        (int) (track.getTempo() * 100), 1, 300,
                        new VolumeItemListener(this),
                        tempoShiftButton);
                numberPicker.setScale(0.01f, "%.2f");
                numberPicker.show();

            } else {
                AppUtils.showLongToast(activity, activity.getString(StringResourceIds.tempo_shift_not_supported));
            }
        }
    }

    /**
     * Reacts only to user drags: the volume bar applies and stores the volume, while the play bar
     * only previews the time.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (!fromUser)
            return;

        if (seekBar == volumeSeekBar) {
            // Progress 60 gives volume 0.6, which is also stored as the track's speed value so
            // onPlayerPrepared can restore it.
            volume = (float) progress / 100;
            mainVolume = volume;
            if (!muted && activePlayer != null) {
                activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
            }
            SetlistItem track = getCurrentTrack();
            if (track != null)
                track.setSpeed((float) progress / 100);
        } else if (seekBar == playSeekBar) {
            SetlistItem track = getCurrentTrack();
            if (track != null) {
                // Progress is scaled back to track time; progress 150 of seekMax 300 on a 600,000
                // ms track gives 300,000 ms. The actual seek waits for onStopTrackingTouch.
                int curMs = (int) ((float) progress / seekMax * track.getLength());
                String newTime = TimeFormat.formatDuration(curMs) + timeSuffix;
                timeView.setText(newTime);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The volume is applied when a drag starts only if not muted and the new value does not
        // exceed mainVolume.
        if (seekBar == volumeSeekBar) {
            volume = (float) seekBar.getProgress() / 100;
            if (!muted && mainVolume >= volume) {
                if (activePlayer != null)
                    activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
            }
        } else if (seekBar == playSeekBar) {
            seeking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs the seek only for a play-bar drag that onStartTrackingTouch marked as seeking.
        if (seekBar == playSeekBar && seeking) {

            if (crossfading)
                releaseTertiaryPlayer();

            seeking = false;
            SetlistItem track = getCurrentTrack();
            if (track != null) {
                // Converts bar progress to an absolute position; progress 100 of 300 on a 90,000
                // ms track with a 5,000 ms offset gives 35,000 ms.
                int progressTime = (int) (seekBar.getProgress() / (float) seekMax * track.getLength()) + track.getStartOffset();

                // With the loop on and a B point set, the target is clamped into the A to B range
                // and the time label is corrected to match.
                if (!abSelectionMode && track.isHidden() && track.getSectionId() > 0) {
                    if (progressTime < track.getGroupId()) {
                        progressTime = track.getGroupId();
                        String newTime = TimeFormat.formatDuration(progressTime - track.getStartOffset()) + timeSuffix;
                        timeView.setText(newTime);
                    } else if (progressTime > track.getSectionId()) {
                        progressTime = track.getSectionId();
                        String newTime = TimeFormat.formatDuration(progressTime - track.getStartOffset()) + timeSuffix;
                        timeView.setText(newTime);
                    }

                }
                setTimeLabel(timeView.getText().toString(), true);

                if (activePlayer != null) {
                    activePlayer.setPosition(progressTime);
                    // After the seek, the other of main and secondary is paused so only the active
                    // one keeps sounding.
                    if (activePlayer == secondaryPlayer)
                        mainPlayer.pause(false, null);
                    else if (secondaryPlayer != null)
                        secondaryPlayer.pause(false, null);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses can override to mirror the time text; the flag tells whether the
     * text is the current position.
     */
    protected void setTimeLabel(String time, boolean curTime) {
    }

    /**
     * Clears the pending resume position and the seek-sync chain, then returns every display to
     * its empty or default state.
     */
    public void resetUi() {
        resumePositionMs = -1;
        uiHandler.removeCallbacks(seekSyncRunnable);

        albumArtView.setImageDrawable(defaultAlbumArt);
        if (titleView.getText().length() > 0) {
            titleView.setText("");
        }
        if (timeView.getText().length() > 0) {
            timeView.setText("");
            setTimeLabel("", false);
        }
        playSeekBar.setProgress(0);
        abRepeatButton.setChecked(false);
        positionAbButton.setChecked(false);
    }

    /**
     * With removing true, stops the active player and clears the time, seek bar and title;
     * otherwise pauses and cues it to the track start. The runnable runs after either step, and
     * never runs when there is no active player, or when removing is false and the player is not
     * prepared.
     */
    public void stopPlayers(boolean removing, final Runnable runnable) {
        // Copied before releaseTertiaryPlayer clears the field, so the callbacks below still see
        // that a crossfade was in progress.
        boolean crossfading = this.crossfading;
        if (crossfading) {
            releaseTertiaryPlayer();
        }
        // Cancels pending crossfade steps and resets main and secondary to the user volume before
        // stopping.
        applyVolumes();

        try {
            if (activePlayer != null) {

                if (removing) {
                    Runnable stopRunnable = new Runnable() {

                        @Override
                        public void run() {
                            if (playSeekBar != null) {
                                playSeekBar.setProgress(0);
                                if (timeView.getText().length() > 0) {
                                    timeView.setText("");
                                    setTimeLabel("", true);
                                }
                                // A title shown by showTitleTemporarily is left for its fade to
                                // finish.
                                if (titleView.getText().length() > 0 && !titleOverridden) {
                                    titleView.setText("");
                                }
                            }

                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    };

                    if (crossfading) {
                        activePlayer.stop(() -> {
                            activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
                            stopRunnable.run();
                        });
                    } else {
                        activePlayer.stop(stopRunnable);
                    }

                } else if (activePlayer.isPrepared()) {
                    Runnable doneRunnable = () -> {
                        if (crossfading)
                            activePlayer.setVolume(volume, leftLevel, rightLevel, useMono);
                        seekToTrackStart(true, getCurrentTrack());
                        if (runnable != null) {
                            runnable.run();
                        }
                    };
                    activePlayer.pause(true, doneRunnable);
                }

            }

            // The inactive player is stopped when removing; otherwise it is paused and cued only
            // when no secondary track is configured.
            PlayerWrapper settingPlayer = getInactivePlayer();
            if (settingPlayer != null) {
                if (removing)
                    settingPlayer.stop(null);
                else if (settingPlayer.isPrepared() && !hasSecondaryPlayer()) {
                    Runnable doneRunnable = () -> {
                        SetlistItem secondaryTrack = getSecondaryTrack();
                        if (secondaryTrack != null)
                            seekToTrackStart(false, secondaryTrack);
                    };
                    settingPlayer.pause(true, doneRunnable);
                }
            }

        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees every existing wrapper and puts a fresh one in its slot; the main slot is always
     * refilled and becomes active again, while the other two are refilled only with crossfade
     * enabled.
     */
    public void resetPlayers() {
        if (mainPlayer != null) {
            mainPlayer.freeResources(false);
            mainPlayer = new PlayerWrapper(activity, this);
            activePlayer = mainPlayer;
        }
        if (secondaryPlayer != null) {
            secondaryPlayer.freeResources(false);
            if (AudioSettings.enableCrossfade)
                secondaryPlayer = new PlayerWrapper(activity, this);
            else
                secondaryPlayer = null;
        }
        if (tertiaryPlayer != null) {
            tertiaryPlayer.freeResources(false);
            if (AudioSettings.enableCrossfade)
                tertiaryPlayer = new PlayerWrapper(activity, this);
            else
                tertiaryPlayer = null;
        }
    }

    public PlayerWrapper getActivePlayer() {
        return activePlayer;
    }

    /**
     * Returns secondary when main is active and main otherwise; the result can be null when the
     * secondary player was never created.
     */
    protected PlayerWrapper getInactivePlayer() {
        if (activePlayer == mainPlayer) {
            return secondaryPlayer;
        } else {
            return mainPlayer;
        }
    }

    /**
     * True only when the active player reports playing and is neither paused nor stopped; an
     * IllegalArgumentException also counts as false.
     */
    public boolean isActivelyPlaying() {
        try {
            return activePlayer != null && activePlayer.isPlaying()
                    && !activePlayer.mIsStopped
                    && !activePlayer.mIsPaused;
        } catch (IllegalArgumentException ignore) {

        }
        return false;
    }

    /**
     * Returns false only if an exception is thrown, so a missing track or player still counts as
     * success. The flag is stored for onPlayerPrepared.
     */
    protected boolean loadCurrentTrack(boolean resumeOnLoad) {
        try {
            SetlistItem nextTrack = getCurrentTrack();
            if (nextTrack != null && activePlayer != null) {
                this.resumeOnLoad = resumeOnLoad;
                // A 240,000 ms track gives 240 steps, one per second; a 600,000 ms track is capped
                // at 300, so each step covers 2 seconds.
                seekMax = nextTrack.getLength() / 1000;
                if (seekMax > 300)
                    seekMax = 300;

                playSeekBar.setMax(seekMax);
                updateTitle();
                albumArtView.setImageDrawable(defaultAlbumArt);
                loadAlbumArt();
                // The load is asked to start playing only when resuming outside a crossfade;
                // during a crossfade onPlayerPrepared starts playback itself.
                activePlayer.load(activity, nextTrack.getFilePath(), this.resumeOnLoad && !crossfading);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Resets seeking, timers and volumes once a track has finished, preparing the state for the
     * next track or crossfade.
     */
    protected void onTrackReady(boolean crossfading) {
        seeking = false;

        PlayerWrapper inactivePlayer = getInactivePlayer();
        // The seek-sync chain stops only when no other player is still sounding, so a crossfade
        // overlap keeps the bar moving.
        if (inactivePlayer == null || !inactivePlayer.isPlaying()) {
            uiHandler.removeCallbacks(seekSyncRunnable);
            setTimeLabel(timeView.getText().toString(), true);
        }

        uiHandler.removeCallbacks(crossfadeCheckRunnable);
        uiHandler.removeCallbacks(crossfadeRunnable);
        // The crossfade check is posted again only when a second track is configured and an
        // inactive player exists.
        if (hasSecondaryPlayer() && inactivePlayer != null) {
            uiHandler.post(crossfadeCheckRunnable);
        }

        // The secondary volume starts again at 0, while both players are set to the user volume.
        secondaryVolume = 0.0f;
        mainVolume = volume;
        if (mainPlayer != null) {
            mainPlayer.setVolume(mainVolume, leftLevel, rightLevel, useMono);
        }

        if (secondaryPlayer != null) {
            secondaryPlayer.setVolume(volume, leftLevel, rightLevel, useMono);
        }
    }

    /**
     * Only a prepared active player's completion resets the controls; completions from other
     * wrappers are ignored.
     */
    @Override
    public void onPlayerCompleted(PlayerWrapper player) {
        if (player.isPrepared() && player == activePlayer) {
            onTrackReady(false);
        }
    }

    /**
     * For the active player, applies the current track's cue point, loop notches, tempo, pitch,
     * volume and resume position, then starts playback if asked; any other player gets the
     * secondary track's settings.
     */
    @Override
    public void onPlayerPrepared(PlayerWrapper player) {
        if (player == activePlayer) {
            // Once prepared, the wrapper no longer needs the stream it was loaded from, so the
            // stream is closed and the reference dropped.
            if (player == mainPlayer && mainPlayer.mInputStream != null) {
                try {
                    mainPlayer.mInputStream.close();
                } catch (IOException ignore) {
                }
                mainPlayer.mInputStream = null;
            } else if (player == secondaryPlayer && secondaryPlayer.mInputStream != null) {
                try {
                    secondaryPlayer.mInputStream.close();
                } catch (IOException ignore) {
                }
                secondaryPlayer.mInputStream = null;
            }
            try {
                syncSeekState(true);

                // load the saved values of the current track
                SetlistItem track = getCurrentTrack();
                // Returning here leaves resumePositionMs untouched for a later prepare.
                if (track == null)
                    return;

                int offset = track.getStartOffset();

                // setup the loop positions

                playSeekBar.clearNotches();
                // Notches mark A and B as fractions of the length; A 30,000 and B 90,000 with
                // offset 0 on a 120,000 ms track give 0.25 and 0.75.
                float pos = (float) (track.getGroupId() - offset) / track.getLength();
                playSeekBar.addNotch(pos);
                pos = (float) (track.getSectionId() - offset) / track.getLength();
                playSeekBar.addNotch(pos);
                playSeekBar.setRangeEnabled(track.isHidden());

                // speed and loop cues for the player
                if (track.isHidden() && track.getSectionId() > 0) {
                    activePlayer.loopBetween(track.getGroupId(), track.getSectionId());
                }
                activePlayer.setTempoSpeed(track.getTempo());
                activePlayer.setPitchShift(track.getTranspose());

                float pendingVolume = track.getSpeed();
                // During a crossfade the new track starts silent, while the seek bar and volume
                // still take the track's stored level.
                activePlayer.setVolume(crossfading ? 0 : pendingVolume, leftLevel, rightLevel, useMono);
                volumeSeekBar.setProgress((int) (pendingVolume * 100));
                volume = pendingVolume;

                if (resumePositionMs > 0 && mainPlayer != null) {
                    // The resume position is used only if it falls strictly inside the track;
                    // progress is rounded, so 45,000 ms of a 90,000 ms track with seekMax 90 gives
                    // 45.
                    if (resumePositionMs - offset > 0 && resumePositionMs - offset < track.getLength()) {
                        mainPlayer.setPosition(resumePositionMs);
                        playSeekBar.setProgress((int) (((float) (resumePositionMs - offset) * seekMax / track.getLength()) + 0.5f));
                        updateSeekPosition(resumePositionMs - offset);
                    }
                }
                resumePositionMs = -1;

                // Either a requested resume or an active crossfade starts playback here; the flag
                // is cleared first so it fires once.
                if (resumeOnLoad || crossfading) {
                    resumeOnLoad = false;
                    startPlayback();
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            SetlistItem secondaryTrack = getSecondaryTrack();
            if (secondaryTrack == null)
                return;

            // apply the start position, loop, volume, tempo and pitch of the secondary track
            syncSeekState(false);

            if (secondaryTrack.isHidden() && secondaryTrack.getSectionId() > 0) {
                player.loopBetween(secondaryTrack.getGroupId(), secondaryTrack.getSectionId());
            }

            player.setVolume(secondaryTrack.getSpeed(), leftLevel, rightLevel, useMono);
            player.setTempoSpeed(secondaryTrack.getTempo());
            player.setPitchShift(secondaryTrack.getTranspose());
        }
    }

    /**
     * Any load error reported here shows the load-failure message. During a crossfade on the
     * active player it also marks the load as failed.
     */
    @Override
    public void onPlayerError(PlayerWrapper player) {
        AppUtils.showLongToast(activity, activity.getString(StringResourceIds.unable_to_load_file, player.getLoadedFile()));

        if (player == activePlayer && crossfading) {
            loadFailed = true;
        }
    }

    /**
     * Finishes an A-B selection using the current position as the second point, stores the ordered
     * range on the track and loops it if the loop is on.
     */
    protected void applyAbRange() {
        resetPositionButton();

        abSelectionMode = false;
        SetlistItem track = getCurrentTrack();
        if (track == null) {
            cancelAbSelection();
            return;
        }

        playSeekBar.addNotch((float) (activePlayer.getPosition() - track.getStartOffset()) / track.getLength());
        float aPos = playSeekBar.getNotchPosition(0);
        float bPos = playSeekBar.getNotchPosition(1);

        // Notch fractions become absolute times; notches at 0.5 and 0.25 on a 120,000 ms track
        // with offset 0 give 60,000 and 30,000, swapped below to 30,000 to 60,000.
        int aMs = (int) (track.getLength() * aPos) + track.getStartOffset();
        int bMs = (int) (track.getLength() * bPos) + track.getStartOffset();

        if (aMs > bMs) {
            int swap = aMs;
            aMs = bMs;
            bMs = swap;
        }
        // The range is at least one second long; A at 30,000 and B at 30,400 become 30,000 to
        // 31,000.
        if (bMs - aMs < 1000) {
            bMs = aMs + 1000;
        }

        track.setGroupId(aMs);
        track.setSectionId(bMs);
        playSeekBar.setRangeEnabled(track.isHidden());

        updateTitle();

        if (activePlayer != null && track.isHidden()) {
            activePlayer.loopBetween(aMs, bMs);
        }
    }

    /**
     * Stores the semitone shift on the track, so it is reapplied on the next prepare, and applies
     * it now if a player exists.
     */
    protected void setPitchShift(SetlistItem item, int value) {
        item.setTranspose(value);
        if (activePlayer != null)
            activePlayer.setPitchShift(value);
    }

    /**
     * Adds the increment, clamps to 0 to 1 and returns false when nothing changed; at 1.0, adding
     * 0.1 clamps back to 1.0 and returns false.
     */
    public boolean adjustVolume(float increment) {
        float prevVolume = volume;
        volume += increment;
        volume = AppUtils.clampFloat(volume, 0.0f, 1.0f);
        if (volume == prevVolume)
            return false;

        mainVolume = volume;
        if (!muted && activePlayer != null) {
            activePlayer.setVolume(mainVolume, leftLevel, rightLevel, useMono);
        }
        SetlistItem track = getCurrentTrack();
        if (track != null)
            track.setSpeed(volume);

        volumeSeekBar.setProgress((int) (volume * 100));
        return true;
    }

    /**
     * Flips the mute state; muting sets both players to 0, and unmuting restores mainVolume to the
     * active one and secondaryVolume to the inactive one. It expects a non-null active player.
     */
    void toggleMute() {
        muted = !muted;
        PlayerWrapper inactivePlayer = getInactivePlayer();
        if (muted) {
            activePlayer.setVolume(0f, leftLevel, rightLevel, useMono);
            if (inactivePlayer != null) {
                inactivePlayer.setVolume(0f, leftLevel, rightLevel, useMono);
            }
        } else {
            activePlayer.setVolume(mainVolume, leftLevel, rightLevel, useMono);
            if (inactivePlayer != null) {
                inactivePlayer.setVolume(secondaryVolume, leftLevel, rightLevel, useMono);
            }
        }

        volumeButton.setImageDrawable(activity.getResources().getDrawable(
                muted ? DrawableIds.volume_mute : DrawableIds.volume_on));
    }

    /**
     * Picks the cue point: A when the loop is on with A at least 0 and B set, else the start
     * offset when it is positive and below the sort order value, else 0.
     */
    protected void seekToTrackStart(boolean main_player, SetlistItem track) {
        if (track == null)
            return;

        int cueMs = 0;
        if (track.isHidden() && track.getGroupId() >= 0 && track.getSectionId() > 0)
            cueMs = track.getGroupId();
        else if (track.getStartOffset() > 0 && track.getStartOffset() < track.getSortOrder())
            cueMs = track.getStartOffset();

        // The cue becomes relative to the start offset; with the loop on, A 45,000 and offset
        // 10,000 give 35,000 on the bar and position 45,000 on the player.
        cueMs = cueMs - track.getStartOffset();
        if (main_player) {
            playSeekBar.setProgress((int) ((float) seekMax * cueMs / track.getLength() + 0.5f));
            activePlayer.setPosition(track.getStartOffset() + cueMs);
        } else {
            // For the secondary track, only the inactive player is moved; the seek bar and time
            // label keep showing the main track.
            PlayerWrapper destPlayer = getInactivePlayer();
            if (destPlayer != null) {
                destPlayer.setPosition(track.getStartOffset() + cueMs);
            }
        }

        if (main_player) {
            updateSeekPosition(cueMs);
        }
    }

    /**
     * Takes a position relative to the track start; 90,000 ms with seekMax 300 on a 600,000 ms
     * track gives progress 45. It expects a current track.
     */
    protected void updateSeekPosition(int adjPosMs) {
        playSeekBar.setProgress((int) ((float) adjPosMs * seekMax / getCurrentTrack().getLength() + 0.5f));
        String newTime = TimeFormat.formatDuration(adjPosMs) + timeSuffix;
        // The text and the setTimeLabel hook are updated only when the formatted time changes.
        if (!newTime.equals(timeView.getText().toString())) {
            timeView.setText(newTime);
            setTimeLabel(newTime, true);
        }
    }

    /**
     * Shows a short status text and fades the title out after 600 ms over 600 ms; titleOverridden
     * keeps updateTitle from replacing it meanwhile.
     */
    @SuppressLint("InlinedApi")
    protected void showTitleTemporarily(String text) {
        titleView.setText(text);
        titleOverridden = true;
        if (DeviceCapabilities.isApiLevelBelow(16)) {
            titleView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            titleView.startAnimation(fadeAnimation);
        } else {
            // The fade listener is created once and reused by every later call.
            if (fadeOutListener == null)
                fadeOutListener = new ViewFadeListener(this);

            // Alpha is reset first, because a previous fade may have left the title transparent.
            titleView.setAlpha(1.0f);
            titleView.animate()
                    .alpha(0.0f)
                    .setDuration(600)
                    .setStartDelay(600)
                    .withLayer()
                    .setListener(fadeOutListener);
        }
    }

    /**
     * Stores the tempo on the track, so it is reapplied on the next prepare, and applies it now if
     * a player exists.
     */
    protected void setTempoSpeed(SetlistItem item, float value) {
        item.setTempo(value);
        if (activePlayer != null)
            activePlayer.setTempoSpeed(value);
    }

    /**
     * Returns a file's duration in milliseconds from its metadata, falls back to preparing a
     * MediaPlayer, and returns -1 when that fails too.
     */
    @SuppressLint("InlinedApi")
    public static int getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream retrieverStream = null;
        try {
            retrieverStream = (FileInputStream) SafFileUtils.openFileInputStream(context, new File(path));
            retriever.setDataSource(retrieverStream.getFD());
            // A missing duration key makes parseInt fail, which also leads to the fallback.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever and its stream are released in finally, on success as well as on
            // failure.
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
            if (retrieverStream != null) {
                try {
                    retrieverStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        // fall back to preparing a media player to read the duration
        MediaPlayer player = new MediaPlayer();
        FileInputStream playerStream = null;
        try {
            playerStream = (FileInputStream) SafFileUtils.openFileInputStream(context, new File(path));
            player.setDataSource(playerStream.getFD());
            player.prepare();
            return player.getDuration();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            player.release();
            if (playerStream != null) {
                try {
                    playerStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Shows "artist - title" when the notes hold an artist and showArtistInTitle is set, and the
     * plain title otherwise; the text is written only when it differs.
     */
    public void updateTitle() {
        if (titleOverridden)
            return;

        SetlistItem currentTrack = getCurrentTrack();
        if (currentTrack == null) {
            if (titleView.getText().length() > 0) {
                titleView.setText("");
            }
            return;
        }

        if (showArtistInTitle && currentTrack.getNotes().length() > 0) {
            String newTitle = currentTrack.getNotes() + " - " + currentTrack.getTitle();
            if (!titleView.getText().toString().equals(newTitle)) {
                titleView.setText(newTitle);
            }
        } else {
            if (!titleView.getText().toString().equals(currentTrack.getTitle())) {
                titleView.setText(currentTrack.getTitle());
            }
        }
    }

    /**
     * Reapplies the current track to the controls: the seekMax from its length, volume, title, art
     * and loop button, then restarts the seek-sync chain.
     */
    protected void refreshTrackState() {
        SetlistItem currentTrack = getCurrentTrack();
        if(currentTrack == null) {
            return;
        }
        // The same scale as loadCurrentTrack: whole seconds, capped at 300 steps.
        seekMax = currentTrack.getLength() / 1000;
        if (seekMax > 300)
            seekMax = 300;

        // write the track information to the GUI
        volumeSeekBar.setProgress((int) (volume * 100));
        playSeekBar.setMax(seekMax);
        updateTitle();

        albumArtView.setImageDrawable(defaultAlbumArt);
        loadAlbumArt();

        abRepeatButton.setChecked(currentTrack.isHidden());

        scheduleSeekSync();
    }

    protected void applyVolumes() {
        // return immediately if the handler hasn't been created yet
        if (uiHandler == null)
            return;

        // Cancelling both crossfade runnables first stops a pending step from changing the volumes
        // set below.
        uiHandler.removeCallbacks(crossfadeCheckRunnable);
        uiHandler.removeCallbacks(crossfadeRunnable);
        try {
            if (mainPlayer != null) {
                mainPlayer.setVolume(volume, leftLevel, rightLevel, useMono);
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.setVolume(volume, leftLevel, rightLevel, useMono);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final field assigned in the constructor from the display metrics.
     */
    protected final float density;

    /**
     * Created lazily by showTitleTemporarily.
     */
    AnimatorListenerAdapter fadeOutListener = null;
    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * these runnables exist before uiHandler does.
     */
    protected Runnable seekSyncRunnable = new PlaybackProgressRunnable(this);
    public Runnable crossfadeCheckRunnable = new CrossfadeCheckRunnable(this);
    public Runnable crossfadeRunnable = new CrossfadeRunnable(this);
    public Runnable fadeRunnable = new FadeRunnable(this);
    /**
     * Attached to fadeAnimation in initViews on devices below API 16.
     */
    final Animation.AnimationListener fadeListener = new AnimationEndListener(this);
}
