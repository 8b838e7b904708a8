package com.quabevel.mobilesheetspro.ui.audio;

/**
 * Start, pause and stop callbacks, each given the affected PlayerWrapper.
 */
public interface PlayerStateListener {
    void onPlayerStart(PlayerWrapper pw);

    void onPlayerPause(PlayerWrapper pw);

    void onPlayerStop(PlayerWrapper pw);
}
