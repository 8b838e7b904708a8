/*
 * Lets the importer's cancelled flag be read and set through FileImporter.Callback, while progress
 * and message reports are dropped and the metadata and song hooks return null.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;

/**
 * Callback adapter whose only live state is the importer's cancelled flag; status, warning and
 * message reports are discarded.
 */
class SongImporterCallback
        implements FileImporter.Callback {
    final SongImporter task;

    SongImporterCallback(SongImporter task) {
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
    public void showProgress(String message, int count) {
    }

    @Override
    public void showFileProgress(String message, int count) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public SongMetadata getMetadata() {
        return null;
    }

    /**
     * Returns null and keeps nothing, so a caller gets no added song back.
     */
    @Override
    public Song addSong(Song song, TextPageLoader tnd, SongMetadata loadResult) {
        return null;
    }
}
