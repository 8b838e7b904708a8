/*
 * Saves the metronome settings chosen in the playback dialog. onApplied runs through the host's
 * executeTask and either writes every page of the song inside one database transaction or writes
 * only the current page; a failed single-page save shows the owner's error. onApplyAll calls the
 * database directly on the calling thread.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.MetronomePlaybackDialog;

import java.util.ArrayList;

class MetronomeApplyListener implements MetronomePlaybackDialog.MetronomeDialogListener {
    final MetronomeController owner;

    MetronomeApplyListener(MetronomeController owner) {
        this.owner = owner;
    }

    @Override
    public void onApplied(final Song song, final PageSettings currentPS, final boolean tryAll) {
        owner.host.executeTask(() -> {
            if (tryAll) {
                // One transaction holds the whole song: every page of the song is applied, and
                // the changes are committed once at the end.
                owner.app.database.beginTransaction();
                for (PageSettings ps : song.pages) {
                    owner.app.database.saveMetronomeBeats(song, ps);
                }
                owner.app.database.endTransaction(true);
            } else {
                boolean result = owner.app.database.saveMetronomeBeats(song, currentPS);
                if (!result) {
                    owner.showError();
                }
            }
        });
    }

    @Override
    public void onApplyAll(final ArrayList<Song> songs) {
        owner.app.database.saveMetronomeForSongs(songs);
    }
}
