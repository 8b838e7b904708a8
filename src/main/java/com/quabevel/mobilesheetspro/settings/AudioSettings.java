/*
 * Loads the audio playback settings from SharedPreferences into static fields that other code
 * reads directly, so load must run before these fields reflect stored values.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.SharedPreferences;
import android.os.Build;

import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

public class AudioSettings {

    public static boolean stopAudioInBack = true;
    public static boolean showPlaybackOnPage = false;
    public static boolean playAudioInBack = false;
    public static boolean enableCrossfade = true;
    public static int crossfadeDuration = 5;
    public static boolean enableExperimentalAudio = true;
    public static int disableAudioMode = 0;


    public static void load(SharedPreferences prefs) {
        stopAudioInBack = prefs.getBoolean("stop_audio_back", true);
        showPlaybackOnPage = prefs.getBoolean("show_playback_on_page", false);
        playAudioInBack = prefs.getBoolean("play_audio_in_back", false);
        enableCrossfade = prefs.getBoolean("enable_crossfade", false);
        crossfadeDuration = prefs.getInt("crossfade_duration", crossfadeDuration);
        // When the key is missing, experimental audio defaults to on only for Jelly Bean or later.
        enableExperimentalAudio = prefs.getBoolean("enable_experimental_audio", DeviceCapabilities.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN));

        // An unknown value falls back to 0 (Never) through the default branch, instead of keeping
        // the previous mode as the string switches in the other settings loaders do.
        String mode = prefs.getString("disable_audio", "Never");
        switch (mode) {
            case "Never":
                disableAudioMode = 0;
                break;
            case "In Performance Mode":
                disableAudioMode = 1;
                break;
            case "Always":
                disableAudioMode = 2;
                break;
            default:
                disableAudioMode = 0;
                break;
        }

    }
}
