/*
 * addSong turns parsed directives into field lists and copies selected layout values onto the song
 * and its first handle. It then saves the song through the task's localDb, links it to setlists
 * and imports PDF bookmarks. The progress and message callbacks are left empty, cancel reports
 * through the task's showError, and cancellation is read from the task's running flag.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.ChordProLayoutState;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.export.FileImporter;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.PdfImporter;

/**
 * FileImporter callback for a FolderSync run. It builds the library Song for each prepared
 * item, and its running state follows the task's flag.
 */
class SyncFolderCallback implements FileImporter.Callback {
    final FolderSync task;
    final SyncToFolderActivity activity;

    SyncFolderCallback(FolderSync task, SyncToFolderActivity _activity) {
        this.task = task;
        this.activity = _activity;
    }

    @Override
    public Song addSong(Song songBase, TextPageLoader source, SongMetadata songData) {
        // Starts empty; unless the directive branch below runs, the song is saved with no book,
        // artist or other field lists and joins no setlists.
        SongFieldLists songDataNew = new SongFieldLists();

        // Directives are applied only to a song that hasLockedSong, and only when
        // ChordSettings.useFieldsSongs is on; such a song must have at least one handle in songs.
        if (songBase.hasLockedSong() && ChordSettings.useFieldsSongs) {
            PdfHandle handle = songBase.songs.get(0);
            ChordProDocument doc = null;
            if (source instanceof ChordProDocument) {
                doc = (ChordProDocument)source;
            }

            // Runs for any source, while the layout values below are read only from a
            // ChordProDocument.
            ChordProDocument.applyDirectives(source.getLayout(), task.localDb,
                songBase, songDataNew, handle);

            if (doc != null) {
                ChordProLayoutState song = doc.getSong();
                // use the first non-empty title
                if (song.books.size() > 0) {
                    for (String title : song.books) {
                        if (title.length() > 0) {
                            songBase.title = title;
                            break;
                        }
                    }
                }

                // Edits the object returned by the first handle's getBookmarks.
                DisplaySettings displaySettings = handle.getBookmarks();
                if (song.structure != null) {
                    displaySettings.caption = song.structure;
                }

                // A negative lastFontIndex or duration means the value was not set, so the song
                // keeps its own.
                if (song.lastFontIndex >= 0) {
                    displaySettings.scrollOffset = song.lastFontIndex;
                    // locked is set from ChordSettings.enableCapo only when a lastFontIndex was
                    // given.
                    displaySettings.locked = ChordSettings.enableCapo;
                }

                IntList tempos = song.tempos;
                // An empty tempo list is not added to the song's tempos.
                if (tempos.count > 0) {
                    songBase.tempos.addAll(tempos);
                }

                if (song.duration >= 0) {
                    songBase.sortKey = song.duration;
                }
            }
        }

        // Saves the gathered field lists together with the song's handles, annotations and pages;
        // a null result skips the setlist and bookmark steps and is returned as it is.
        Song s = this.task.localDb.saveSong(songDataNew.books, songDataNew.artists, songDataNew.genres,
                songDataNew.sources, songDataNew.composers, songDataNew.customGroups, songBase.songs,
                songBase.annotations, songBase.pages, songDataNew.keys, songDataNew.signatures,
                songDataNew.years, songDataNew.collections, songBase);

        if (s != null) {
            // add to setlists
            for (SongList list : songDataNew.setlists) {
                // Each setlist gathered from the directives receives the saved song.
                this.task.localDb.addAttachmentTo(list, s);
            }

            // import bookmarks
            if (LibrarySettings.importPdfBookmarks) {
                PdfImporter.importAll(this.activity, this.activity.appContext, s);
            }
        }

        return s;
    }

    @Override
    public SongMetadata getMetadata() {
        return null;
    }

    @Override
    public void showMessage(String status) {
    }

    @Override
    public void showFileProgress(String message, int boldLength) {
    }

    @Override
    public void showProgress(String message, int progress) {
    }

    @Override
    public void cancel() {
        // Cancelling is reported as an error with an empty message.
        this.task.showError("");
    }

    @Override
    public boolean isCancelled() {
        // Reports cancelled once the task is no longer running.
        return !this.task.running;
    }
}
