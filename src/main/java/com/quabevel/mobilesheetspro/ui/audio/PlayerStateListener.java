package com.quabevel.mobilesheetspro.ui.audio;

/**
 * Prepared, completed and error callbacks, each given the affected PlayerWrapper.
 */
public interface PlayerStateListener {
    void onPlayerPrepared(PlayerWrapper pw);

    void onPlayerError(PlayerWrapper pw);

    void onPlayerCompleted(PlayerWrapper pw);
}
