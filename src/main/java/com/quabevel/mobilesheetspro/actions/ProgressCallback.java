/*
 * Connects a FileImporter run to the main screen. Status and progress text are posted to the
 * ProgressDialog on the UI thread. cancel sets a controller flag that isCancelled reports back.
 * addSong optionally applies ChordPro directives, merges the collected field lists with the shared
 * SongMetadata, and saves the song with its related lists. It then records the song as recent,
 * attaches it to setlists, optionally imports PDF bookmarks, and, when asked, remembers the song
 * for editing.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.ChordProLayoutState;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.export.FileImporter;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.PdfImporter;

class ProgressCallback implements FileImporter.Callback {

    private final MainScreenController controller;
    private final ProgressDialog dialog;
    private final String progressFormat;
    private final String countFormat;
    /**
     * Shared metadata returned by getMetadata; each addSong call can merge more values into it.
     */
    private final SongMetadata settings;

    ProgressCallback(final MainScreenController controller, ProgressDialog dialog, String progressFormat, String countFormat, final SongMetadata settings) {
        this.controller = controller;
        this.dialog = dialog;
        this.progressFormat = progressFormat;
        this.countFormat = countFormat;
        this.settings = settings;
    }

    @Override
    public void showMessage(final String status) {
        // Each dialog update is posted through runOnUiThread, so these callbacks can be called
        // from any thread.
        controller.activity.runOnUiThread(() -> dialog.setMessage(status));
    }

    @Override
    public void cancel() {
        controller.importCancelled = true;
    }

    @Override
    public SongMetadata getMetadata() {
        return settings;
    }

    @Override
    public void showFileProgress(final String path, final int totalSongs) {
        // countFormat must take the song total first and the path second; progressFormat takes the
        // index first and the name second.
        controller.activity.runOnUiThread(() -> dialog.setMessage(String.format(countFormat, totalSongs, path)));
    }

    @Override
    public void showProgress(final String name, final int songIndex) {
        controller.activity.runOnUiThread(() -> dialog.setMessage(String.format(progressFormat, songIndex, name)));
    }

    @Override
    public Song addSong(Song parseResult, TextPageLoader pageLoader, SongMetadata displaySettings) {
        Song result = null;

        // Starts empty and collects field values from the directives; these lists are what
        // saveSong stores.
        final SongFieldLists customSettings = new SongFieldLists();
        if (displaySettings != null) {
            // Merging changes the shared settings object, so the merged values remain for later
            // songs in the same import.
            settings.merge(displaySettings);
        }

        // Directives are applied only when the parse result has a locked song and
        // ChordSettings.useFieldsSongs is on.
        if (parseResult.hasLockedSong()) {
            if (ChordSettings.useFieldsSongs) {
                final PdfHandle handle = parseResult.songs.get(0);
                ChordProDocument proDoc = null;
                // Any other page loader still gets applyDirectives, but the title, display and
                // tempo steps below are skipped.
                if (pageLoader instanceof ChordProDocument) {
                    proDoc = (ChordProDocument) pageLoader;
                }

                ChordProDocument.applyDirectives(pageLoader.getLayout(), controller.app.database, parseResult, customSettings, handle);
                if (proDoc != null) {
                    // check for title info
                    ChordProLayoutState song = proDoc.getSong();
                    if (song.books.size() > 0) {
                        // grab the first non-empty one
                        for (String title: song.books) {
                            if (title.length() > 0) {
                                parseResult.title = title;
                                break;
                            }
                        }
                    }

                    // The display settings come from the first PdfHandle of the parse result; a
                    // non-null structure becomes its caption.
                    DisplaySettings ds = handle.getBookmarks();
                    if (song.structure != null) {
                        ds.caption = song.structure;
                    }
                    // A negative index leaves scrollOffset and locked unchanged. The same rule
                    // applies to duration and sortKey below.
                    if (song.lastFontIndex >= 0) {
                        ds.scrollOffset = song.lastFontIndex;
                        ds.locked = ChordSettings.enableCapo;
                    }
                    if (song.tempos.size > 0) {
                        // Tempos are appended only when the song has any.
                        parseResult.tempos.addAll(song.tempos);
                    }
                    if (song.duration >= 0) {
                        parseResult.sortKey = song.duration;
                    }
                }
            }
        }

        // Each shared list is paired with its counterpart in customSettings through addAllUnique;
        // sourceTypes pairs with sources.
        AppUtils.addAllUnique(settings.keys, customSettings.keys);
        AppUtils.addAllUnique(settings.books, customSettings.books);
        AppUtils.addAllUnique(settings.artists, customSettings.artists);
        AppUtils.addAllUnique(settings.signatures, customSettings.signatures);
        AppUtils.addAllUnique(settings.genres, customSettings.genres);
        AppUtils.addAllUnique(settings.composers, customSettings.composers);
        AppUtils.addAllUnique(settings.customGroups, customSettings.customGroups);
        AppUtils.addAllUnique(settings.years, customSettings.years);
        AppUtils.addAllUnique(settings.sourceTypes, customSettings.sources);
        AppUtils.addAllUnique(settings.collections, customSettings.collections);
        AppUtils.addAllUnique(settings.setlists, customSettings.setlists);

        result = controller.app.database.saveSong(customSettings.books, customSettings.artists, customSettings.genres, customSettings.sources, customSettings.composers, customSettings.customGroups,
                parseResult.songs, parseResult.annotations, parseResult.pages, customSettings.keys,
                customSettings.signatures, customSettings.years, customSettings.collections,
                parseResult);

        // A null result skips every step that follows, and null is returned.
        if (result != null) {
            controller.app.database.saveRecent(new Marker(-1, result));

            for (Setlist setlistToAdd : customSettings.setlists) {
                // Each entry in setlists is cast to SongList before the song is attached.
                controller.app.database.addAttachmentTo((SongList) setlistToAdd, result);
            }
            if (LibrarySettings.importPdfBookmarks) {
                PdfImporter.importAll(controller.activity,
                        controller.app, result);
            }
            // Only with editAfterImport; each saved song overwrites importedSong, so the last one
            // saved in the run is kept.
            if (controller.editAfterImport) {
                controller.importedSong = result;
            }
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return controller.importCancelled;
    }
}
