/*
 * Callbacks for playback completion and for load success or failure, each given an int what.
 */
package com.quabevel.mobilesheetspro.ui.audio;

public interface MsAudioListener {
    void onPlaybackComplete(int what);

    void onLoadSuccess(int what);

    void onLoadFailure(int what);
}
