package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongFile;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;

/**
 * Callback adapter whose only live state is the importer's cancelled flag; status, warning and
 * message reports are discarded.
 */
class ExportCallbacks
        implements ProgressTracker.Callback {
    final SongImporter task;

    ExportCallbacks(SongImporter task) {
        this.task = task;
    }

    @Override
    public boolean isCancelled() {
        return this.task.cancelled;
    }

    @Override
    public void cancel() {
        this.task.cancelled = true;
    }

    @Override
    public void onStatus(String message, int count) {
    }

    @Override
    public void onWarning(String message, int count) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public SongFile getResult() {
        return null;
    }

    @Override
    public Song mapSong(Song song, TextPageLoader tnd, SongFile loadResult) {
        return null;
    }
}
