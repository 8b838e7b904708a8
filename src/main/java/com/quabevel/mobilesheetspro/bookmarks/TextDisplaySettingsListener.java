/*
 * Reacts to the text display settings dialog for the reader overlay. Saving and canceling both
 * refresh the page view, update the on-score capo label when that setting is on, and refresh the
 * page slider's visibility. Applying only redraws the annotations for the given PDF handle.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.view.View;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.TextDisplaySettingsDialog;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

class TextDisplaySettingsListener implements TextDisplaySettingsDialog.Listener {
    final ReaderOverlay owner;

    TextDisplaySettingsListener(ReaderOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onSave() {
        owner.host.refreshPageView(false);

        if (ScoreSettings.showCapoOnScore) {
            Song song = owner.host.getCurrentSong();
            // The capo value is the scrollOffset of the first entry in the song's songs list. A
            // value above 0 shows the label and number; otherwise the view is hidden.
            int capo = song.songs.get(0).getBookmarks().scrollOffset;
            boolean animate = false;
            if (capo > 0) {
                String txt = owner.capoLabel + " " + String.valueOf(capo);
                owner.capoView.setText(txt);
                if (owner.capoView.getVisibility() != View.VISIBLE) {
                    owner.capoView.setVisibility(View.VISIBLE);
                    animate = true;
                }
            } else {
                if (owner.capoView.getVisibility() != View.GONE) {
                    owner.capoView.setVisibility(View.GONE);
                    animate = true;
                }
            }

            // Margins are recomputed only when the capo view's visibility actually changed and
            // playback controls or the clock are also shown on the page.
            if (animate && (AudioSettings.showPlaybackOnPage || ScoreSettings.showClockOnScore)) {
                owner.updateLayoutMargins();
            }

        }

        owner.pageSlider.refreshVisibility();
    }

    @Override
    public void onApply(Song song, PdfHandle handle) {
        owner.host.refreshPageAnnotation(handle);
    }

    @Override
    public void onCancel() {
        onSave();
    }
}
