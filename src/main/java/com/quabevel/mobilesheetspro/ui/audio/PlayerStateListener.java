package com.quabevel.mobilesheetspro.ui.audio;

/**
 * Prepared, completed and error callbacks, each given the affected PlayerWrapper.
 */
public interface PlayerStateListener {
    void onPlayerPrepared(PlayerWrapper player);

    void onPlayerError(PlayerWrapper player);

    void onPlayerCompleted(PlayerWrapper player);
}
