/*
 * Wraps a native audio engine from the "MsAudioPlayer" library behind public methods that each
 * forward to one private native call, most of them passing the integer handle of one native
 * player. The static block records whether the library loaded, and initPlayer does nothing when it
 * did not. initPlayer has to run before the handle-based methods: it first creates the native
 * manager from the device's output sample rate and buffer size, then creates the player whose
 * handle is kept. destroyPlayer frees that player and clears the handle so a later initPlayer
 * builds a new one, while release calls the handle-free cleanup.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class MsAudioPlayer {
    /**
     * Stays false when loading throws UnsatisfiedLinkError; PlayerWrapper reads it before
     * constructing this class.
     */
    static boolean libraryLoaded = false;

    /**
     * A negative value means no native player exists; initPlayer creates one only while it is
     * negative, and destroyPlayer sets it back to -1.
     */
    int nativeHandle = -1;

    static {
        try {
            // Catching UnsatisfiedLinkError lets this class load even where the library is absent.
            System.loadLibrary("MsAudioPlayer");
            libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    public void initPlayer(Context context, MsAudioListener listener) {
        if(!libraryLoaded) {
            return;
        }

        // The manager is created only when the native side reports none, so later initPlayer calls
        // reuse it.
        if(!isManagerInitialized())
        {
            AudioManager myAudioMgr = null;
            String sampleRate = null;
            String framesPerBuffer = null;
            // the output sample rate and buffer size are only queried on API 17 and above
            if (Build.VERSION.SDK_INT >= 17) {
                myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            if (myAudioMgr != null) {
                sampleRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                framesPerBuffer = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
            // These defaults apply below API 17 or when a property is missing: 480 frames at 48000
            // Hz is 10 ms per buffer.
            if (sampleRate == null)
                sampleRate = "48000";
            if (framesPerBuffer == null)
                framesPerBuffer = "480";

            // Integer.parseInt throws NumberFormatException if a reported property is not a plain
            // integer.
            createPlayerManager(Integer.parseInt(sampleRate), Integer.parseInt(framesPerBuffer));
        }

        // Skipped while a handle is held, so calling initPlayer again keeps the existing player.
        if (nativeHandle < 0) {
            try {
                nativeHandle = createPlayer(listener);
            }
            catch (NoSuchMethodError e) {
                // On NoSuchMethodError the handle stays -1, and later handle-based calls receive
                // -1.
                e.printStackTrace();
            }
        }
    }

    public void release() {
        cleanup();
    }

    public void destroyPlayer() {
        freePlayer(nativeHandle);
        nativeHandle = -1;
    }

    public int currentPosition() {
        return getPosition(nativeHandle);
    }

    public void enterBackground() {
        onBackground();
    }

    public void enterForeground() {
        onForeground();
    }

    public void pausePlayback() {
        pause(nativeHandle);
    }

    public void startPlayback() { play(nativeHandle); }

    public void stopPlayback() {
        stop(nativeHandle);
    }

    public void seek(double ms) {
        setPosition(nativeHandle, ms);
    }

    public boolean loopBetweenPoints(double startMs, double endMs) {
        return loopBetween(nativeHandle, startMs, endMs);
    }

    public void stopLooping() {
        exitLoop(nativeHandle);
    }

    public void loadFile(String path) {
        load(nativeHandle, path);
    }

    public void applyVolume(float target, float leftPercent, float rightPercent, boolean isMono) {
        setVolume(nativeHandle, target, leftPercent, rightPercent, isMono);
    }

    public void applyTempo(double tempoPercent, boolean preserveKey) {setTempo(nativeHandle, tempoPercent, preserveKey);}

    public void applyPitchShift(int semitones) {setPitchShift(nativeHandle, semitones);}

    private native boolean isManagerInitialized();
    private native void createPlayerManager(int sampleRate, int samplesPerFrame);
    private native int createPlayer(MsAudioListener listener);
    private native void cleanup();
    private native void freePlayer(int nativePlayerHandle);
    private native int getPosition(int nativePlayerHandle);
    private native void onBackground();
    private native void onForeground();

    private native void play(int nativePlayerHandle);
    private native void pause(int nativePlayerHandle);
    private native void stop(int nativePlayerHandle);

    private native boolean loopBetween(int nativePlayerHandle, double startMs, double endMs);
    private native void exitLoop(int nativePlayerHandle);

    private native void setPosition(int nativePlayerHandle, double ms);

    private native void load(int nativePlayerHandle, String fullPath);

    private native void setVolume(int nativePlayerHandle, float targetVolume, float leftChannelPercent, float rightChannelPercent, boolean useMono);
    private native void setTempo(int nativePlayerHandle, double tempoPercent, boolean usePitch);
    private native void setPitchShift(int nativePlayerHandle, int shiftValue);
}
