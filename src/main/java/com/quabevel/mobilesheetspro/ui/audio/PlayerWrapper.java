/*
 * Offers one playback API over either the native MsAudioPlayer or Android's MediaPlayer, choosing
 * the engine per file in load from the experimental-audio setting and the file extension. The
 * flags mIsPrepared, mIsPlaying, mIsPaused and mIsStopped are set by both engines' callbacks,
 * which then report to a PlayerStateListener; the native callbacks post to mHandler. Pausing,
 * stopping and switching files while audible go through a fade: startFadeOut and fadeOutVolume
 * lower the volume over 20 handler posts 15 ms apart. The fade then pauses, rewinds or stops, runs
 * the queued cleanup runnables, restores the starting volume, and may load a pending file. onPause
 * and onResume move the native engine to and from the background after a 5 s delay, using static
 * flags shared by all instances.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;

public class PlayerWrapper implements MsAudioListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    protected MediaPlayer mPlayer;
    protected MsAudioPlayer mNativePlayer;
    /**
     * Selects which engine every other method drives; load recomputes it per file, onLoadFailure
     * clears it to fall back to MediaPlayer, and freeResources sets it back to true.
     */
    protected boolean mUsingNative = true;
    protected boolean mIsPrepared = false;
    protected boolean mIsPreparing = false;
    protected boolean mIsPlaying = false;
    protected boolean mIsStopped = false;
    protected boolean mIsPaused = false;
    /**
     * An empty string means nothing is loaded; onLoadFailure retries this path, and error handlers
     * reset it to empty.
     */
    protected String mLoadedFile = "";
    /**
     * Kept open while MediaPlayer reads from its file descriptor; it is closed on the next load or
     * in freeResources.
     */
    protected FileInputStream mInputStream;

    /**
     * While set, setVolume stores the level only as the fade-in target, and play ramps up from
     * zero.
     */
    protected boolean mDoFadeIn = false;
    /**
     * Path remembered while a fade out runs; the fade's completion loads it.
     */
    protected String mFileToLoad = null;
    protected boolean mFadingOut = false;
    protected float mFadeInVolume = 0;
    protected float mVolume = 0;
    /**
     * Both step sizes are a twentieth of the level being faded, so a fade from 0.8 moves 0.04 per
     * step.
     */
    protected float mReductionPerCall = 0;
    protected float mIncreasePerCall = 0;
    /**
     * At fade end: true pauses; false with mIsFullStop false pauses, marks stopped and rewinds;
     * false with mIsFullStop true stops.
     */
    protected boolean mPauseAfterFade = true;
    protected boolean mIsFullStop = false;
    /**
     * Restored 50 ms after a fade out ends, so the next playback is not silent.
     */
    protected float mStartingVolume = 0;
    /**
     * For MediaPlayer these channel levels are multiplied by mVolume; the native player receives
     * them separately.
     */
    protected float mLeftLevel = 1;
    protected float mRightLevel = 1;
    protected boolean mUseMono = false;
    /**
     * Held weakly, so the deferred load after a fade can find get() returning null.
     */
    protected WeakReference<Context> mContext;

    public static final int NUM_FADE_STEPS = 20;
    /**
     * Each fade step waits FADE_TIME / NUM_FADE_STEPS = 300 / 20 = 15 ms, so a full fade lasts
     * about 300 ms.
     */
    public static final int FADE_TIME = 300;

    /**
     * Only files whose extension is a key here go to the native player; any other extension uses
     * MediaPlayer.
     */
    static HashMap<String, Boolean> NativeFileTypeMap = new HashMap<>();

    static
    {
        NativeFileTypeMap.put("mp3",true);
        NativeFileTypeMap.put("wav",true);
        NativeFileTypeMap.put("aif",true);
        NativeFileTypeMap.put("aiff",true);
        NativeFileTypeMap.put("aac",true);
        NativeFileTypeMap.put("m4a",true);
    }

    protected PlayerStateListener mListener;
    Handler mHandler;
    final Runnable mFadeInRunnable;
    final Runnable mFadeOutRunnable;
    /**
     * Cleanup callbacks queued while a fade runs; fadeOutVolume drains them once the volume
     * reaches zero.
     */
    final Queue<Runnable> mRunAfterPause = new ArrayDeque<>();
    /**
     * These are static, so every instance shares them: mSuspending covers the 5 s wait after
     * onPause, and mSuspended holds once the native engine has gone to the background.
     */
    protected static boolean mSuspended = false;
    protected static boolean mSuspending = false;

    public PlayerWrapper(Context con, PlayerStateListener listener) {
        // With no native player, mNativePlayer stays null and the methods below fall through to
        // MediaPlayer branches.
        if(MsAudioPlayer.libraryLoaded && AudioSettings.enableExperimentalAudio) {
            mNativePlayer = new MsAudioPlayer();
            mNativePlayer.initPlayer(con, this);
        }
        else {
            createMediaPlayer();
        }
        mListener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so fades and posted
        // listener calls run on that thread.
        mHandler = new Handler();
        mContext = new WeakReference<>(con);

        // Kept as fields so removeCallbacks can cancel exactly these posted instances.
        mFadeInRunnable = this::fadeInVolume;
        mFadeOutRunnable = this::fadeOutVolume;
    }

    protected void createMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
    }

    /*
     * Internal load method
     */
    private void internalLoad(Context con, String path) throws IOException {
        mIsPrepared = false;
        mIsStopped = false;
        mLoadedFile = path;
        if(mUsingNative) {
            // The handle is negative after destroyPlayer, so a fresh native player is created
            // before loading.
            if(mNativePlayer.nativeHandle < 0)
                mNativePlayer.initPlayer(con, this);
            mIsPreparing = true;

            // The result arrives later through onLoadSuccess or onLoadFailure, which clear
            // mIsPreparing.
            mNativePlayer.loadFile(path);
        }
        else {
            // An existing MediaPlayer is reset and reused instead of being replaced.
            if (mPlayer == null)
                createMediaPlayer();
            else
                mPlayer.reset();

            // The cast requires SafFileUtils to return a FileInputStream; the stream stays open
            // because setDataSource reads through its descriptor, and prepareAsync later calls
            // onPrepared.
            mInputStream = (FileInputStream) SafFileUtils.openInputStreamByPath(con, path);
            mPlayer.setDataSource(mInputStream.getFD());
            mIsPreparing = true;
            mPlayer.prepareAsync();
        }
    }

    /**
     * Internal stop method
     */
    private void internalStop() {
        mIsStopped = false;
        mIsPaused = false;
        mIsPlaying = false;

        // The flags are cleared even when nothing is prepared, but no engine is touched before a
        // file is ready.
        if (!mIsPrepared)
            return;

        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.stopPlayback();
        }
        else {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        }
    }

    /**
     * Internal pause method
     */
    private void internalPause() {
        mIsStopped = false;
        mIsPaused = true;
        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.pausePlayback();
            mIsPlaying = false;
        }
        else {
            if (mPlayer != null) {
                mPlayer.pause();
                mIsPlaying = false;
            }
        }
    }

    public void exitLoop() {
        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.stopLooping();
        }
    }

    /**
     * Runnable that does the actual fade in of the volume
     */
    void fadeInVolume() {
        // Each step adds a twentieth of the target and clamps to it, so after 20 calls the level
        // equals mFadeInVolume exactly and the equality test below ends the loop.
        mVolume += mIncreasePerCall;
        if (mVolume > mFadeInVolume)
            mVolume = mFadeInVolume;

        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
        }
        else {
            if (mPlayer != null) {
                mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
            }
        }

        if (mVolume == mFadeInVolume)
            mDoFadeIn = false;
        else
            mHandler.postDelayed(mFadeInRunnable, FADE_TIME / NUM_FADE_STEPS);
    }

    /**
     * Runnable that does the actual fade out of the volume
     */
    void fadeOutVolume() {
        // Clamping to zero lets float remainders still hit the exact zero that ends the fade.
        mVolume -= mReductionPerCall;
        if (mVolume < 0)
            mVolume = 0;

        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
        }
        else {
            if (mPlayer != null) {
                mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
            }
        }

        if (mVolume == 0) {
            mFadingOut = false;
            mIsPlaying = false;
            // The three branches follow the table at mPauseAfterFade; the middle one rewinds
            // through setPosition(0).
            if (mPauseAfterFade)
                internalPause();
            else if (!mIsFullStop) {
                internalPause();
                mIsStopped = true;
                setPosition(0);
                mIsFullStop = false;
            } else
                internalStop();

            // Cleanups run only after the engine is paused or stopped, in the order they were
            // queued.
            synchronized (mRunAfterPause) {
                Runnable run = mRunAfterPause.poll();
                while (run != null) {
                    run.run();
                    run = mRunAfterPause.poll();
                }
            }

            // The value is copied because pause can change mPauseAfterFade during the 50 ms delay.
            final boolean pauseAfterFade = mPauseAfterFade;
            mHandler.postDelayed(() -> {
                // If mDoFadeIn is still set, setVolume stores the starting level as the fade-in
                // target instead of applying it.
                setVolume(mStartingVolume, mLeftLevel, mRightLevel, mUseMono);
                // if we're loading a new file...start fading in
                if (!pauseAfterFade && mDoFadeIn && mFileToLoad != null) {
                    // this will perform a fade in..
                    try {
                        load(mContext.get(), mFileToLoad, true);
                    } catch (Exception e) {
                        if (mListener != null)
                            mListener.onPlayerError(PlayerWrapper.this);
                    }
                }
                // The pending path is cleared whether or not it was loaded.
                mFileToLoad = null;
            }, 50);
        } else {
            mHandler.postDelayed(mFadeOutRunnable, FADE_TIME / NUM_FADE_STEPS);
        }
    }

    /**
     * release true tears down the native engine through release, while false frees only this
     * wrapper's player; all fade state is then reset to its defaults.
     */
    public void freeResources(boolean release) {

        mHandler.removeCallbacks(mFadeInRunnable);
        mHandler.removeCallbacks(mFadeOutRunnable);

        // A fade cancelled midway would leave the audio at a reduced level, so playback is stopped
        // outright.
        if(mFadingOut)
            internalStop();

        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
            mInputStream = null;
        }

        if(release) {
            if(mNativePlayer != null)
                mNativePlayer.release();
        }
        else {
            if(mNativePlayer != null)
                mNativePlayer.destroyPlayer();
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mUsingNative = true;
        mIsPrepared = false;
        mIsPreparing = false;
        mIsPlaying = false;
        mIsStopped = false;
        mIsPaused = false;
        mLoadedFile = "";
        mDoFadeIn = false;
        mFileToLoad = null;
        mFadingOut = false;
        mFadeInVolume = 0;
        mVolume = 0;
        mReductionPerCall = 0;
        mIncreasePerCall = 0;
        mPauseAfterFade = true;
        mIsFullStop = false;
        mStartingVolume = 0;
    }

    /**
     * @return the currently loaded filename
     */
    public String getLoadedFile() {
        return mLoadedFile;
    }

    /**
     * @return the current playback position in milliseconds
     */
    public int getPosition() {
        if(mUsingNative) {
            if (mNativePlayer != null) {
                return mNativePlayer.currentPosition();
            }
        }
        else {
            if (mPlayer != null) {
                return mPlayer.getCurrentPosition();
            }
        }

        // Returns 0 when the selected engine has no player.
        return 0;
    }

    /**
     * @return if we're currently playing music or not
     */
    public boolean isPlaying() {
        if (mIsPlaying) {
            // For native playback the flag alone is trusted; MediaPlayer is also asked directly.
            if (mUsingNative)
                return true;
            else
                return mPlayer != null && mPlayer.isPlaying();
        }
        else {
            return false;
        }
    }

    /**
     * @return if the player has the file loaded and is ready for playback
     */
    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * @return if the player is currently preparing a file for playback
     */
    public boolean isPreparing() {
        return mIsPreparing;
    }

    /**
     * Start loading of a new file
     *
     * @param path        The fully qualified path of the new file to load
     * @param shouldPlay  Whether to fade in the new file when it is loaded after a fade out
     */
    public void load(Context con, String path, boolean shouldPlay) throws IOException {
        // if we're currently fading out wait until we're done
        if (mFadingOut) {
            // During a fade only the path is updated; the fade's completion performs the load.
            mFileToLoad = path;
            return;
        }

        // if we're  playing right now....fade the music out
        if (mIsPlaying && mVolume > 0) {
            // remember what to load once the fade out is done
            mDoFadeIn = shouldPlay;
            mFileToLoad = path;

            // startFadeOut returns false only when the volume is zero or negative, and then the
            // file loads right away.
            if (startFadeOut(false))
                return;    // if that worked..then we're fading out now
        }

        // actually do the loading here
        mDoFadeIn = false;

        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
            mInputStream = null;
        }

        // For example, "song.mp3" goes native when a native player exists and the setting is on,
        // while "song.ogg" always uses MediaPlayer.
        mUsingNative = mNativePlayer != null && AudioSettings.enableExperimentalAudio && NativeFileTypeMap.containsKey(FileUtils.getFileExtension(path));

        internalLoad(con, path);
    }

    public boolean loopBetween(double startMs, double endMs) {
        if(mUsingNative && mNativePlayer != null) {
            return mNativePlayer.loopBetweenPoints(startMs, endMs);
        }

        // MediaPlayer gets no loop points here; this only reports whether a MediaPlayer exists.
        return mPlayer != null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(!mUsingNative && mListener != null) {
            mIsPreparing = false;
            mIsPlaying = false;
            mIsStopped = false;
            mIsPaused = false;
            // A completion before the file was prepared is reported as an error, then as
            // completion.
            if (!mIsPrepared) {
                mListener.onPlayerError(this);
                mLoadedFile = "";
            }
            mListener.onPlayerCompleted(this);
        }
    }

    @Override
    /*
     * load failure from native audio player
     */
    public void onLoadFailure(int playerHandle) {
        // Callbacks for other native handles are ignored.
        if (mListener != null && playerHandle == mNativePlayer.nativeHandle) {
            if(mUsingNative) {
                mIsPrepared = false;
                mIsPreparing = false;
                mIsPlaying = false;
                Context con = mContext.get();
                if (con != null && mLoadedFile != null && mLoadedFile.length() > 0) {
                    try {
                        // Falls back to MediaPlayer on the same path; if that load throws
                        // IOException, the error is posted and the path cleared.
                        mUsingNative = false;
                        internalLoad(con, mLoadedFile); // try to load with MediaPlayer if we have a valid con
                    } catch (IOException e) {
                        mHandler.post(() -> {
                            mListener.onPlayerError(PlayerWrapper.this);
                            mLoadedFile = "";
                        });
                    }
                }
                else {
                    mHandler.post(() -> {
                        mListener.onPlayerError(PlayerWrapper.this);
                        mLoadedFile = "";
                    });
                }
            }
        }
    }

    @Override
    public void onLoadSuccess(int playerHandle) {
        if (mListener != null && playerHandle == mNativePlayer.nativeHandle) {
            if(mUsingNative) {
                mIsPrepared = true;
                mIsPreparing = false;
                mIsPlaying = false;
                // A freshly loaded file counts as stopped, matching onPrepared.
                mIsStopped = true;
                mIsPaused = false;
                mHandler.post(() -> mListener.onPlayerPrepared(PlayerWrapper.this));
            }
        }
    }

    final Runnable pauseRunnable = () -> {
        // Acts only while still suspending, since onResume clears the flag and cancels this
        // runnable.
        if(mNativePlayer != null && mSuspending) {
            mNativePlayer.enterBackground();
            mSuspending = false;
            mSuspended = true;
        }
    };

    public void onPause() {
        // move the native player to the background after a delay
        mSuspending = true;
        // A 5000 ms delay, so a quick onResume cancels the move to the background.
        mHandler.postDelayed(pauseRunnable, 5000);
    }

    @Override
    public void onPlaybackComplete(int playerHandle) {
        if (mListener != null && playerHandle == mNativePlayer.nativeHandle) {
            if(mUsingNative) {
                mIsPlaying = false;
                mHandler.post(() -> mListener.onPlayerCompleted(PlayerWrapper.this));
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        mIsPreparing = false;
        mIsPlaying = false;
        mIsStopped = true;
        mIsPaused = false;

        if (!mUsingNative && mListener != null) {
            mListener.onPlayerPrepared(this);
        }
    }

    public void onResume() {
        // we're resuming play...make sure the delayed pause runnable is canceled
        if(mSuspending) {
            mHandler.removeCallbacks(pauseRunnable);
            mSuspending = false;
        }

        if(mSuspended) {
            if(mNativePlayer != null) {
                mNativePlayer.enterForeground();
                mSuspended = false;
            }
        }
    }

    public void pause(boolean stopped, Runnable cleanup) {
        // a pause is never a full stop
        mIsFullStop = false;
        // With stopped true, startFadeOut(false) leaves mIsFullStop false, so the fade ends
        // paused, marked stopped and rewound; with stopped false it just pauses.
        if (mIsPrepared && mIsPlaying && !mFadingOut) {
            if (mVolume > 0) {
                if(cleanup != null) {
                    synchronized (mRunAfterPause) {
                        mRunAfterPause.add(cleanup);
                    }
                }

                startFadeOut(!stopped); // fade out before pausing
            } else {
                // At zero volume nothing can fade, so the pause and the cleanup happen at once.
                internalPause();
                mIsStopped = stopped;
                if (cleanup != null)
                    cleanup.run();
            }
        } else if (mFadingOut) {
            // A fade already running gets its final action changed and the cleanup queued for its
            // end.
            mPauseAfterFade = !stopped;
            if (cleanup != null) {
                synchronized (mRunAfterPause) {
                    mRunAfterPause.add(cleanup);
                }
            }
        } else {
            if (cleanup != null)
                cleanup.run();
        }
    }

    /**
     * Start Playing the loaded file, and if we're currently paused, unpause it
     */
    public void play() {
        if (mIsPrepared && !mIsPlaying && !mFadingOut) {
            // The fade starts before playback, so the audio begins at zero volume.
            if (mDoFadeIn)
                startFadeIn();

            if(mUsingNative && mNativePlayer != null) {
                mNativePlayer.startPlayback();
                mIsPlaying = true;
                mIsPaused = false;
                mIsStopped = false;
            }
            else {
                if (mPlayer != null) {
                    mPlayer.start();
                    mIsPlaying = true;
                    mIsPaused = false;
                    mIsStopped = false;
                }
            }
        } else if (mFadingOut) {
            // Remembers the request so that the volume restored after the fade becomes the fade-in
            // target.
            mDoFadeIn = true;
        }
    }

    /**
     * Sets the left/right channel balance
     */
    public void setBalance(float leftChannel, float rightChannel, boolean isMono) {
        mLeftLevel = leftChannel;
        mRightLevel = rightChannel;
        mUseMono = isMono;

        if(mUsingNative && mNativePlayer != null) {
            // Applies the new balance at the current volume without changing it.
            mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
        }
        else {
            if (mPlayer != null) {
                mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
            }
        }
    }

    /**
     * Sets the amount of pitch shift (semitones) from default
     */
    public void setPitchShift(int semitoneOffset){
        // Pitch shifting and tempo are applied only on the native player; MediaPlayer ignores
        // them.
        if(mUsingNative) {
            if (mNativePlayer != null) {
                mNativePlayer.applyPitchShift(semitoneOffset);
            }
        }
    }

    /**
     * Sets the playback position in milliseconds
     */
    public void setPosition(double pos) {
        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.seek(pos);
        }
        else {
            if (mPlayer != null)
                mPlayer.seekTo((int) pos);
        }
    }

    /**
     * Sets the tempo ratio (percentage)
     */
    public void setTempoSpeed(float percentSpeed) {
        if(mUsingNative) {
            if (mNativePlayer != null)
                mNativePlayer.applyTempo(percentSpeed, true);
        }
    }

    /**
     * Sets the volume level
     */
    public void setVolume(float volume, float leftChannel, float rightChannel, boolean isMono) {
        mLeftLevel = leftChannel;
        mRightLevel = rightChannel;
        mUseMono = isMono;

        // During a pending fade in, only the target changes and the current ramp is left alone.
        if (mDoFadeIn)
            mFadeInVolume = volume;
        else {
            mVolume = volume;

            if(mUsingNative && mNativePlayer != null) {
                mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
            }
            else {
                if (mPlayer != null) {
                    mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
                }
            }
        }
    }

    /**
     * Starts fading in the music
     */
    void startFadeIn() {
        // kick off the fade in
        mIncreasePerCall = mFadeInVolume / (float) NUM_FADE_STEPS;

        // make sure we're set to 0% vol
        mVolume = 0;

        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
        }
        else {
            if (mPlayer != null) {
                mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
            }
        }

        // fire off the runnable
        mHandler.postDelayed(mFadeInRunnable, FADE_TIME / NUM_FADE_STEPS);
    }

    /**
     * Starts fading out the music
     *
     * @param paused Whether the music should be paused after the fade completes
     */
    boolean startFadeOut(boolean paused) {
        // The end action and starting level are set before the already-fading check, so a second
        // call still changes what the running fade does.
        mPauseAfterFade = paused;
        // note the starting vol level
        mStartingVolume = mVolume;

        // if we're already fading return
        if (mFadingOut)
            return true;

        // if the volume would reach 0 in one step, don't fade
        mReductionPerCall = mVolume / (float) NUM_FADE_STEPS;
        // Because v − v/20 = 0.95v, this returns false only when the volume is zero or negative;
        // 0.5 steps by 0.025 to 0.475 at once.
        if (mVolume - mReductionPerCall <= 0)
            return false;

        mFadingOut = true;
        // take one step down
        mVolume -= mReductionPerCall;
        if(mUsingNative && mNativePlayer != null) {
            mNativePlayer.applyVolume(mVolume, mLeftLevel, mRightLevel, mUseMono);
        }
        else {
            if (mPlayer != null) {
                mPlayer.setVolume(mVolume * mLeftLevel, mVolume * mRightLevel);
            }
        }

        mHandler.postDelayed(mFadeOutRunnable, FADE_TIME / NUM_FADE_STEPS);

        return true;
    }

    public void stop(Runnable cleanup) {
        if (mIsPlaying && mVolume > 0) {
            // start out fade to stop
            if (cleanup != null) {
                synchronized (mRunAfterPause) {
                    mRunAfterPause.add(cleanup);
                }
            }
            // mIsFullStop makes the fade end in internalStop instead of a pause.
            mIsFullStop = true;
            startFadeOut(false);
        } else {
            // At zero volume or when not playing, the stop and the cleanup happen immediately.
            internalStop();

            if (cleanup != null)
                cleanup.run();
        }
    }
}
