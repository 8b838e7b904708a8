/*
 * Keeps the overlay's audio toggle button checked while the media player panel is shown, and
 * unchecked once the panel is hidden.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.ui.audio.MediaPlayerPanel;

class PlayerControlListener implements MediaPlayerPanel.MediaPanelListener {
    final ReaderOverlay owner;

    PlayerControlListener(ReaderOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onShow() {
        owner.audioButton.setChecked(true);
    }

    @Override
    public void onHide() {
        owner.audioButton.setChecked(false);
    }
}
