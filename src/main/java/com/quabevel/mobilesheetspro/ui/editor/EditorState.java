/*
 * Holds one song-editor session: a working copy of the song, the tag lists shown in the fields
 * page, and index-aligned lists of each document's and media file's current path and chosen
 * destination. The constructor fills these from the song being edited, or keeps an import path
 * when there is none. Files enter through addDocumentFile and addMediaFile, which check
 * combination rules in canAddFile and append to the song and both path lists at once; PDFs that
 * open later are finished in onDocumentOpened through pendingPdfs. saveSong checks the song,
 * copies files to their destinations and reads the lists back from the fields fragment. It then
 * writes the record, setlists and PDF bookmarks on a worker thread, and reports back on the UI
 * thread. The fragments are attached through setters and stay null until then, so every use of
 * them is guarded.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.export.FileListReader;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.ChordProLayoutState;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.PdfImporter;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.common.TagInputController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EditorState implements DocumentLoader.DocumentListener {
    /**
     * Owning activity; supplies the library database, string lookups, import paths, media
     * durations and the UI thread for callbacks.
     */
    SongEditorActivity activity;
    /**
     * Fragment references are set only by the setters below and may be null. Each method that
     * touches one checks it first and falls back to updating only this state.
     */
    SongEditorFieldsFragment editorFragment;
    SongEditorFilesFragment filesFragment;
    AudioEditorFragment audioFragment;
    SongEditorMidiFragment midiFragment;
    /**
     * Working copy that all edits go to; originalSong is changed only by copyFrom in saveSong
     * after the database update succeeds.
     */
    Song song = new Song();
    /**
     * Record being edited. Null when adding a new song, and also after the constructor detaches it
     * in the isImoveSong case, which makes saveSong take its add branch.
     */
    Song originalSong;
    /**
     * Keeps the source song when the constructor moves it out of originalSong for the isImoveSong
     * case.
     */
    Song backupSong;
    /**
     * Set by addMediaFile, including when the item itself is only added later by the duration
     * callback.
     */
    boolean modified = false;
    boolean busy = false;
    boolean collectionsChanged = false;

    ArrayList<Genre> genres = new ArrayList<>();
    ArrayList<Artist> artists = new ArrayList<>();
    ArrayList<Book> books = new ArrayList<>();
    ArrayList<CustomGroup> customGroups = new ArrayList<>();
    ArrayList<Composer> composers = new ArrayList<>();
    ArrayList<Key> keys = new ArrayList<>();
    ArrayList<Signature> signatures = new ArrayList<>();
    ArrayList<SourceList> sourceTypes = new ArrayList<>();
    ArrayList<Setlist> setlists = new ArrayList<>();
    ArrayList<Collection> collections = new ArrayList<>();
    ArrayList<Year> years = new ArrayList<>();
    /**
     * Starting setlists and collections, copied once in the constructor. saveSong passes
     * originalSetlists with the edited setlists so the database can tell which memberships were
     * added or removed.
     */
    ArrayList<Setlist> originalSetlists = new ArrayList<>();
    ArrayList<Collection> originalCollections = new ArrayList<>();

    /**
     * Opens PDFs with this object as its listener, so a PDF that finishes opening later arrives in
     * onDocumentOpened.
     */
    DocumentLoader fileAdder;
    /**
     * filePaths and newFilePaths are index-aligned with song.songs, and mediaPaths and
     * newMediaPaths with song.annotations. Every add appends to both lists of a pair together.
     * Entry i of the first list is the file's current path, and entry i of the second is where
     * saveSong copies it.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    ArrayList<String> newFilePaths = new ArrayList<>();
    ArrayList<String> mediaPaths = new ArrayList<>();
    ArrayList<String> newMediaPaths = new ArrayList<>();
    /**
     * Maps the source path of a PDF whose open returned status -4 to the destination chosen when
     * it was added, for use in onDocumentOpened.
     */
    HashMap<String, String> pendingPdfs = new HashMap<>();
    /**
     * Set only when there is no original song, from the songToImport argument.
     */
    String songPath;

    public EditorState(SongEditorActivity activity, Song originalSong, boolean isImoveSong, String songToImport) {
        this.activity = activity;
        this.originalSong = originalSong;
        // The working song is a copy, so edits leave originalSong untouched until a save succeeds.
        if(originalSong != null) {
            this.song.copyFrom(originalSong);
        }
        else {
            songPath = songToImport;
        }

        // The tag lists are filled before the isImoveSong step below, so a copied song keeps its
        // artists, books, setlists and other lists for the new record.
        if (this.originalSong != null) {
            addAllTo(originalSong.books, books);
            addAllTo(originalSong.artists, artists);
            addAllTo(originalSong.genres, genres);
            addAllTo(originalSong.customGroups, customGroups);
            addAllTo(originalSong.composers, composers);
            addAllTo(originalSong.keys, keys);
            addAllTo(originalSong.signatures, signatures);
            addAllTo(originalSong.sourceTypes, sourceTypes);
            // Loaded from the database rather than from the song, and also copied into
            // originalSetlists below. updateSetlists later gets both the edited list and this
            // starting set.
            setlists = activity.library.database.getSetlistsForSong(originalSong);
            addAllTo(originalSong.collections, collections);
            addAllTo(originalSong.years, years);
            // Snapshot taken after setlists is loaded and the collections are copied, so it holds
            // exactly the starting membership.
            originalSetlists.addAll(setlists);
            originalCollections.addAll(collections);

            // Moving the original into backupSong and nulling originalSong makes saveSong insert a
            // new record instead of updating this one.
            if(isImoveSong) {
                backupSong = this.originalSong;
                this.originalSong = null;
                // Copy as a new song: reset the database ids
                this.song.index = -1;
                // Also sets the first file's display settings position to -1. The guard skips this
                // when there is no locked song, no files or no display settings.
                if(this.song.hasLockedSong() && this.song.songs.size() > 0 && this.song.songs.get(0).getBookmarks() != null) {
                    this.song.songs.get(0).getBookmarks().position = -1;
                }
            }
        }

        // Created last, with this as its listener, so document callbacks see fully initialised
        // lists.
        fileAdder = new DocumentLoader(this, activity.library, activity);
    }

    /**
     * A null array adds nothing, so songs with unset tag arrays leave the target list empty.
     */
    private static  <T> void addAllTo(T[] array, ArrayList<T> target) {
        if (array == null) {
            return;
        }
        Collections.addAll(target, array);
    }

    /**
     * An empty title is checked first: it switches to page 0 and, when the active fragment is the
     * fields page, shows the title error and returns false. The no-files check runs only when the
     * title is non-empty; it switches to page 1, shows a toast and returns false.
     */
    public boolean validateSongFiles() {
        if (song.title.length() == 0) {
            activity.selectPage(0);
            SongEditorFragmentBase current = activity.activeEditorFragment;
            if (current instanceof SongEditorFieldsFragment) {
                ((SongEditorFieldsFragment) current).showTitleError();
                return false;
            }
        }
        else if (song.songs.size() == 0) {
            activity.selectPage(1);
            AppUtils.showToast(activity, activity.getString(StringResourceIds.no_files_err), 0);
            return false;
        }
        return true;
    }

    /**
     * Appends every existing file and media path to both lists of its pair, so old and new are
     * equal and saveSong copies nothing for them until a destination changes. Alignment with
     * song.songs and song.annotations holds only if this runs once, while the lists are still
     * empty.
     */
    public void snapshotFileNames() {
        for (PdfHandle song_file : song.songs) {
            String filename = song_file.getFilePath();
            filePaths.add(filename);
            newFilePaths.add(filename);
        }

        for (SetlistItem audioItem : song.annotations) {
            String audioFile = audioItem.getFilePath();
            mediaPaths.add(audioFile);
            newMediaPaths.add(audioFile);
        }
    }

    /**
     * Walks oldFileNames by index and reads the same index from newFileNames, so newFileNames must
     * be at least as long. A pair with equal paths is skipped. Otherwise the file is copied, with
     * rename passed to copyFileVerified in both flag positions. If the copy fails or throws
     * IOException, the destination entry is reset to the old path. Example: old /a/x.pdf and new
     * /b/x.pdf with a failed copy leave newFileNames[i] as /a/x.pdf, so saveSong later leaves that
     * handle's path unchanged.
     */
    protected void copyOrRevertFiles(boolean rename, ArrayList<String> oldFileNames, ArrayList<String> newFileNames) {
        int limit = oldFileNames.size();
        for (int i = 0; i < limit; i++) {
            String oldFile = oldFileNames.get(i);
            String newFile = newFileNames.get(i);

            if (!oldFile.equals(newFile)) {
                try {
                    // When an SD card document tree is configured, the storage access framework
                    // copy is tried first. The plain verified copy runs only if that returns
                    // false.
                    if (StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null) {
                        if (!SafFileUtils.copyDocumentFromFile(
                                activity,
                                new File(oldFile),
                                new File(newFile),
                                StorageSettings.sdCardDocument,
                                StorageSettings.sdCardRoot)) {
                            if (!FileUtils.copyFileVerified(oldFile, newFile, rename, rename)) {
                                newFileNames.set(i, oldFile);
                            }
                        }
                    }
                    else {
                        if (!FileUtils.copyFileVerified(oldFile, newFile, rename, rename)) {
                            newFileNames.set(i, oldFile);
                        }
                    }
                } catch (IOException e) {
                    newFileNames.set(i, oldFile);
                }
            }
        }
    }

    public void saveSong(boolean addToCollections) {
        if (!validateSongFiles()) {
            return;
        }

        // Files without a recorded destination keep their current path
        int songCount = song.songs.size();
        int filePathCount = newFilePaths.size();
        if (songCount > filePathCount) {
            int extraCount = songCount - filePathCount;
            for (int i = 0; i < extraCount; i++) {
                newFilePaths.add(song.songs.get(i + filePathCount).getFilePath());
            }
        }

        // Both copies run on the calling thread before the progress dialog appears, and they
        // rewrite the destination lists that the two loops below read.
        copyOrRevertFiles(StorageSettings.deleteAfterCopy, filePaths, newFilePaths);
        copyOrRevertFiles(StorageSettings.deleteAfterCopy, mediaPaths, newMediaPaths);

        // Each handle whose destination differs from its current path takes the new path, and its
        // modified time and size are read from the copied file.
        for (int i = 0; i < song.songs.size(); i++) {
            PdfHandle song_file = song.songs.get(i);
            String newFilename = newFilePaths.get(i);
            if (!song_file.getFilePath().equals(newFilename)) {
                song_file.setFilePath(newFilename);
                File newFile = new File(newFilename);
                song_file.setLastModified(newFile.lastModified());
                song_file.setFileSize(newFile.length());
            }
        }

        // Indexes newMediaPaths by annotation position, which relies on the media lists staying
        // aligned with song.annotations.
        for (int i = 0; i < song.annotations.size(); i++) {
            SetlistItem mediaFile = song.annotations.get(i);
            String newFilename = newMediaPaths.get(i);
            if (!mediaFile.getFilePath().equals(newFilename)) {
                mediaFile.setFilePath(newFilename);
                File newFile = new File(newFilename);
                mediaFile.setDateModified(newFile.lastModified());
                mediaFile.setDateAdded(newFile.length());
            }
        }

        // Read the values from the list controls
        SongEditorFieldsFragment fragment = editorFragment;
        if (fragment != null) {
            // Each getItemsByNames call passes its own list-kind code and true. A code must stay
            // paired with its control and target field, as applyImportedMetadata pairs the same
            // controls and lists. Without a fields fragment the lists keep whatever the
            // constructor and imports put in them.
            sourceTypes = activity.library.database.getItemsByNames(fragment.fieldListHelper.sourceTypesInput.getValues(), 6, true);
            artists = activity.library.database.getItemsByNames(fragment.fieldListHelper.artistsInput.getValues(), 2, true);
            books = activity.library.database.getItemsByNames(fragment.fieldListHelper.albumsInput.getValues(), 3, true);
            genres = activity.library.database.getItemsByNames(fragment.fieldListHelper.genresInput.getValues(), 4, true);
            composers = activity.library.database.getItemsByNames(fragment.fieldListHelper.composersInput.getValues(), 8, true);
            keys = activity.library.database.getItemsByNames(fragment.fieldListHelper.keysInput.getValues(), 5, true);
            signatures = activity.library.database.getItemsByNames(fragment.fieldListHelper.signaturesInput.getValues(), 9, true);
            setlists = activity.library.database.getItemsByNames(fragment.fieldListHelper.setlistsInput.getValues(), 0, true);
            collections = activity.library.database.getItemsByNames(fragment.fieldListHelper.collectionsInput.getValues(), 1, true);
            customGroups = activity.library.database.getItemsByNames(fragment.fieldListHelper.customGroupsInput.getValues(), 7, true);
            years = activity.library.database.getItemsByNames(fragment.fieldListHelper.yearsInput.getValues(), 10, true);
        }

        // Copy the song and files to the database
        int progressTitle = (originalSong == null) ? StringResourceIds.song_add_progress_title : StringResourceIds.song_edit_progress_title;
        int progressMessage = (originalSong == null) ? StringResourceIds.song_add_progress_message : StringResourceIds.song_edit_progress_message;
        final String title = activity.getString(progressTitle);
        final String message = activity.getString(progressMessage);
        // Indeterminate and not cancelable. Each early return in the worker thread dismisses it on
        // the UI thread, as does the final success callback.
        final ProgressDialog pd = ProgressDialog.show(activity, title, message, true, false);

        // Add/update the record in the thread
        new Thread(() -> {
            // For an edit this stays the original record. For an add it becomes the record
            // returned by the database, and the bookmark import below reads its files.
            Song select_existing = originalSong;
            HashMap<String, Boolean> needToImportPdfBookmarks = null;
            if (originalSong != null) {
                // Track which files are new, so only their PDF bookmarks get imported
                if (LibrarySettings.importPdfBookmarks) {
                    needToImportPdfBookmarks = new HashMap<>();
                    for (PdfHandle newEntry : song.songs) {
                        Boolean fileDidChange = false;
                        for (PdfHandle oldEntry : originalSong.songs) {
                            if (newEntry.getFilePath().equals(oldEntry.getFilePath())) {
                                fileDidChange = true;
                                break;
                            }
                        }
                        needToImportPdfBookmarks.put(newEntry.getFilePath(), !fileDidChange);
                    }
                }
                // A missing database and a failed update are handled the same way: an error
                // dialog, the progress dialog dismissed, and no further steps.
                if(activity.library.database == null || !activity.library.database.updateSongFields(song, originalSong, books, artists, genres, composers, customGroups, keys, signatures, sourceTypes, years, collections, false)) {
                    activity.runOnUiThread(() -> {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
                        AppUtils.dismissSafely(pd);
                    });
                    return;
                }

                // Must run before copyFrom below, which would make originalSong match the edited
                // song and hide the change.
                if (originalSong.hasLockedSong() && !song.hasLockedSong()) {
                    activity.library.database.deleteTextDisplaySettings(originalSong);
                }

                // Copying the edits into originalSong updates the caller's song object in place,
                // and select_existing points to that same object.
                originalSong.copyFrom(song);

                // The setlist sync is wrapped in its own transaction, ended with true, after the
                // field update has already succeeded.
                activity.library.database.beginTransaction();
                // originalSetlists still holds the setlists loaded in the constructor, and
                // setlists holds the ones chosen in the editor.
                activity.library.database.syncItems(setlists, originalSetlists.toArray(new Setlist[0]), song, originalSong, true);
                activity.library.database.endTransaction(true);
            }
            else {
                // In the add branch the database can only be missing, or the save can return null;
                // both end the same way as a failed update.
                if (activity.library.database == null) {
                    activity.runOnUiThread(() -> {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
                        AppUtils.dismissSafely(pd);
                    });
                    return;
                }

                select_existing = activity.library.database.saveSong(books, artists, genres, sourceTypes, composers, customGroups, song.songs, song.annotations, song.pages, keys, signatures, years, collections, song);
                if (select_existing == null) {
                    activity.runOnUiThread(() -> {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
                        AppUtils.dismissSafely(pd);
                    });
                    return;
                }

                // Add a marker for the new record and add it to its setlists
                activity.library.database.saveRecent(new Marker(-1, select_existing));
                // A new record joins every setlist from the editor. No removal is needed, since it
                // belonged to none before.
                for (Setlist setlist : setlists) {
                    activity.library.database.addAttachmentTo(setlist, select_existing);
                }
            }

            // Now that we're done with updates, import any PDF bookmarks if needed
            if(LibrarySettings.importPdfBookmarks) {
                int count = select_existing.songs.size();
                for(int i = 0; i < count; ++i) {
                    PdfHandle song_file = select_existing.songs.get(i);
                    if (!song_file.isPdf()) {
                        continue;
                    }

                    // When adding, every PDF file is imported. When editing, the map built above
                    // limits the import to paths the original song did not have; a path missing
                    // from the map is skipped.
                    if(originalSong == null || needToImportPdfBookmarks == null) {
                        PdfImporter.importDocument(activity, activity.library, select_existing, song_file);
                    }
                    else {
                        Boolean add_bookmarks = needToImportPdfBookmarks.get(song_file.getFilePath());
                        if (add_bookmarks != null && add_bookmarks) {
                            PdfImporter.importDocument(activity, activity.library, select_existing, song_file);
                        }
                    }
                }

                // The importer may leave a transaction open, which is ended here only when the
                // database reports unsaved changes.
                if(activity.library.database.hasUnsavedChanges()) {
                    activity.library.database.endTransaction(true);
                }
            }

            // The progress dialog is closed and filePaths cleaned with deleteFilesInCache only
            // after all database work finishes. onSongSaved then receives the addToCollections
            // flag given to saveSong.
            activity.runOnUiThread(() -> {
                AppUtils.dismissSafely(pd);
                FileUtils.deleteFilesInCache(activity, filePaths);
                activity.onSongSaved(addToCollections);
            });

        }).start();
    }

    /**
     * Accepts only files whose type code is 6, the code addDocumentFile rejects. A start_time of
     * zero first looks up the duration asynchronously, then calls this method again with that
     * duration as both start_time and end_time and quality 0, so the second call takes the adding
     * branch. If the lookup gives zero or nothing, onMediaDurationFailed is called and no item is
     * added.
     */
    public void addMediaFile(String filename, String artist, String oldFilepath, File newFile, int mediaType, int quality, int start_time, int end_time) {
        if(Entry.getFileType(oldFilepath) == 6) {
            // A null, empty or literal "null" name falls back to the destination file's name.
            String filenameToUse = (filename == null || filename.length() == 0 || filename.equalsIgnoreCase("null")) ? newFile.getName() : filename;
            if(start_time == 0) {
                activity.loadMediaDuration(oldFilepath, () -> {
                    Integer value = activity.mediaDurations.get(oldFilepath);
                    int duration = (value != null) ? value : 0;
                    if(duration > 0) {
                        addMediaFile(filename, artist, oldFilepath, newFile, mediaType, 0, duration, duration);
                    }
                    else {
                        activity.onMediaDurationFailed(oldFilepath);
                    }

                    // The cached duration is removed after either outcome, so a later lookup for
                    // the same path starts fresh.
                    activity.mediaDurations.remove(oldFilepath);
                });
            }
            else {
                File audioFile = new File(oldFilepath);
                String newFilepath = newFile.getPath();

                // When the file stays where it is, its own modified time is kept; a file that will
                // be copied gets the current time.
                long date = (oldFilepath.equals(newFilepath)) ? audioFile.lastModified() : System.currentTimeMillis();
                SetlistItem item = new SetlistItem(-1, filenameToUse, oldFilepath, mediaType, audioFile.length(), date, quality, start_time, end_time, 0.75f, artist, 0, 1.0f);
                // The item and both media paths are appended together, which keeps index alignment
                // with song.annotations.
                song.annotations.add(item);
                mediaPaths.add(oldFilepath);
                newMediaPaths.add(newFilepath);
                if (audioFragment != null) {
                    audioFragment.refreshList(true);
                    // Select the first item if nothing is selected
                    if (audioFragment.listAdapter.getSelectedPosition() < 0) {
                        audioFragment.selectItem(0);
                    }
                }

                // Automatically get metadata if applicable
                if (LibrarySettings.useAudioForFields && editorFragment != null) {
                    editorFragment.loadMetadataFromFile(oldFilepath);
                }
            }
            modified = true;
        }
        else {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.sel_file_invalid));
        }
    }

    /**
     * An empty destination means no import path was chosen, and the call does nothing. Type codes
     * -1 and 6 are refused with a dialog. Type 7 is expanded into the files it lists, and every
     * other type is checked by canAddFile before a handle is built.
     */
    public void addDocumentFile(String oldFilepath, String newFilepath) {
        if(newFilepath.length() == 0) {
            return;
        }

        int type = Entry.getFileType(oldFilepath);
        if(type == -1 || type == 6) {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unsupported_file_type));
            return;
        }

        // Names without a folder refer to the app's private files
        if(!oldFilepath.contains("/")) {
            // A name without a slash is resolved against the app's private files directory before
            // it is opened or stored.
            oldFilepath = activity.getFileStreamPath(oldFilepath).getAbsolutePath();
        }

        // This type lists other files, so add each of them
        if(type == 7) {
            ArrayList<String> file_paths = FileListReader.readFileList(oldFilepath);
            if(file_paths != null && file_paths.size() != 0) {
                boolean allAccepted = true;
                // allAccepted goes false after the first rejected entry, so only the first
                // rejection shows a dialog. Later entries are still tried, but silently. Each
                // accepted entry gets its own import path and goes back through this method.
                for(String filename : file_paths)
                {
                    if(canAddFile(filename, allAccepted)) {
                        String new_file_path = activity.getImportPath(filename, false, false, null, "");
                        if(new_file_path.length() > 0) {
                            addDocumentFile(filename, new_file_path);
                        }
                    }
                    else {
                        allAccepted = false;
                    }
                }
            }
            else {
                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unable_to_fhand, oldFilepath));
            }
            return;
        }

        // See if we can add this type to our current list
        if(!canAddFile(oldFilepath, true)) {
            return;
        }

        File docFile = new File(oldFilepath);
        // Starts with the single-page range "1-1", which is widened below once the page count is
        // known.
        PdfHandle song_file = new PdfHandle(oldFilepath, 1, type, "1-1", docFile.length(), docFile.lastModified());

        int pageCount = 1;
        if(type == 1) {
            // The same steps run against whichever PDF library the render setting selects. Status
            // -1 fails with a dialog. Status -4 defers the add to onDocumentOpened. Status -2
            // reinitialises the library and retries the whole add from the start.
            if(AppSettings.usesQualityRender()) {
                fileAdder.loadRender(song_file, song, "", true, true, null, 0);
                int pdfOpened = song_file.getRenderStatus();
                if(pdfOpened == -1) {
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.fail_open_pdf, oldFilepath));
                    return;
                }
                else if(pdfOpened == -4) {
                    // Finished later in onDocumentOpened
                    pendingPdfs.put(oldFilepath, newFilepath);
                    return;
                }
                else if(pdfOpened == -2) {
                    PdfRenderLibrary.reinitialize();
                    addDocumentFile(oldFilepath, newFilepath);
                    return;
                }

                pageCount = PdfRenderLibrary.getPageCount(song_file);
            }
            else {
                fileAdder.loadDocument(song_file, song, "", true, true, null, 0);
                int pdfOpened = song_file.getDocumentStatus();
                if(pdfOpened == -1) {
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.fail_open_pdf, oldFilepath));
                    return;
                }
                else if(pdfOpened == -4) {
                    // Finished later in onDocumentOpened
                    pendingPdfs.put(oldFilepath, newFilepath);
                    return;
                }
                else if(pdfOpened == -2) {
                    PdfLibrary.reinitialize();
                    addDocumentFile(oldFilepath, newFilepath);
                    return;
                }

                pageCount = PdfLibrary.getPageCount(song_file);
            }
        }
        else if(type == 2 || type == 3) {
            song_file.setBookmarks(new DisplaySettings(-1));
            // The detected encoding is stored as an index in the display settings' leftMargin, and
            // ChordProDocument.load reads it from there.
            String encoding = EncodingDetector.detectEncoding(song_file.getFilePath());
            if(encoding != null) {
                song_file.getBookmarks().leftMargin = ChordSettings.getEncodingIndex(encoding);
            }

            TextPageLoader document_cp;
            // Only type 2 files are loaded from disk here; a type 3 file starts from an empty
            // document.
            if(type == 2) {
                document_cp = ChordProDocument.load(activity, docFile, song_file.getBookmarks().leftMargin);
            }
            else {
                document_cp = new ChordProDocument(activity);
            }
            // A type 2 file whose content is laid out as ChordPro (column mode) is stored as type 3.
            if(document_cp.isColumnMode() && type == 2) {
                song_file.updatePath(song_file.getFilePath(), song_file.rotation, 3);
            }

            if(ChordSettings.autoSizeFont) {
                TextPageLoader.showDocument(activity, song_file);
            }

            // A failed prepareLoad ends the add before anything is appended, so the song and path
            // lists stay unchanged.
            if(!TextPageLoader.prepareLoad(activity, document_cp, song_file, true)) {
                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.text_document_failed, oldFilepath));
                return;
            }

            if(ChordSettings.useFieldsSongs) {
                applyImportedMetadata(document_cp, song_file);
            }
            pageCount = document_cp.getPageCount();
        }

        // Example: a five-page document gets the range "1-5", while a single page keeps "1-1".
        if(pageCount > 1) {
            song_file.setPdfPath("1-" + pageCount);
        }

        // Appended in the same order as the song, keeping filePaths and newFilePaths aligned with
        // song.songs.
        filePaths.add(oldFilepath);
        newFilePaths.add(newFilepath);
        song.addSong(song_file, false);
        // With the files page present it is told about the new file. Without it, an empty title is
        // taken from the document's formatted file name.
        if(filesFragment != null) {
            filesFragment.onFileAppended(song_file);
        }
        else {
            // Use the document name as the title
            if(song.title.length() == 0) {
                song.title = AppUtils.formatDisplayName(docFile.getName(), false);
            }
        }

        if(LibrarySettings.associateAudioAutomatically) {
            addMatchingMediaFiles(oldFilepath);
        }
    }

    /**
     * Lists the document's folder for files whose extension is in the media list. A match is any
     * file whose lowercased base name starts the document's lowercased full name: if getBaseName
     * gives "song" for song.mp3, a document named Song.pdf matches. Each match gets its metadata
     * read, an import path and an addMediaFile call with media type 1.
     */
    protected void addMatchingMediaFiles(String oldFilepath) {
        String[] allMediaTypes = new String[] {
                "mp3", "3gp", "mp4", "m4a", "aac", "ts", "flac", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav", "mkv"
        };
        HashMap<String, Boolean> lookup = new HashMap<>();
        for (String str : allMediaTypes) {
            lookup.put(str, true);
        }
        File docFile = new File(oldFilepath);
        // Import the media files in the same folder whose base name starts the document's name
        File folder = docFile.getParentFile();
        // listFiles returns null when the folder cannot be read; the check below skips that case.
        File[] filteredFiles = folder.listFiles(pathname -> lookup.containsKey(FileUtils.getFileExtension(pathname.getName())));
        if(filteredFiles != null && filteredFiles.length != 0) {
            String docFileBaseName = docFile.getName().toLowerCase(AppSettings.appLocale);
            for (File tempFile : filteredFiles) {
                String tempFileBaseName = FileUtils.getBaseName(tempFile.getName(), false).toLowerCase(AppSettings.appLocale);
                if (docFileBaseName.startsWith(tempFileBaseName)) {
                    String oldTempFilePath = tempFile.getAbsolutePath();
                    // Extract some id3 metadata
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    int duration = 0;
                    String artist;
                    String title;
                    FileInputStream fileInputStream = null;
                    try {
                        // The path is opened as a stream and its descriptor handed to the
                        // retriever, so the file is read through the same path handling as other
                        // imports.
                        fileInputStream = (FileInputStream) SafFileUtils.openInputStreamByPath(activity, oldTempFilePath);
                        metaRetriever.setDataSource(fileInputStream.getFD());

                        String durationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (durationString != null) {
                            duration = Integer.parseInt(durationString);
                        }
                        artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        // Clean up the values, set to empty strings if null
                        if (title == null) {
                            title = "";
                        }
                        if (artist == null) {
                            artist = "";
                        }

                        metaRetriever.release();
                        fileInputStream.close();
                    } catch(Exception e) {
                        try {
                            metaRetriever.release();
                        } catch (Exception ignored) {
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    }

                    // A missing title, or the literal text "null", falls back to the media file's
                    // name.
                    if(title.length() == 0 || title.equalsIgnoreCase("null")) {
                        title = new File(oldTempFilePath).getName();
                    }

                    String mediaFilePath = activity.getImportPath(
                            oldTempFilePath,
                            false,
                            true,
                            title,
                            artist);
                    // An empty import path also returns from the method, so later matches are
                    // skipped as well.
                    if (mediaFilePath.length() <= 0) {
                        return;
                    }

                    // Import the file
                    File mediaFile = new File(mediaFilePath);
                    // Passes the metadata duration as both start and end time. A duration of zero
                    // makes addMediaFile look it up asynchronously instead.
                    addMediaFile(title, artist, oldTempFilePath, mediaFile, 1, 0, duration, duration);
                }
            }
        }
    }

    /**
     * Does nothing when database_items is empty. Otherwise its entries are added to new_items
     * without duplicates, and, with an editor present, the control is resynced from existing_items
     * and new_items. applyImportedMetadata passes the imported list as database_items, the
     * database's full list as existing_items and this state's list as new_items.
     */
    protected static <T extends SongList> void syncItems(SongEditorFieldsFragment editor, TagInputController list_control, ArrayList<T> existing_items, ArrayList<T> database_items, ArrayList<T> new_items) {
        if(database_items.size() > 0) {
            AppUtils.addAllUnique(database_items, new_items);
            if(editor != null) {
                editor.syncLists(list_control, existing_items, new_items);
            }
        }
    }

    /**
     * Imported directives go into the same lists saveSong reads. Each control and list pairing
     * here must match saveSong, for example keysInput with keys and artistsInput with artists.
     */
    protected void applyImportedMetadata(TextPageLoader loader, PdfHandle song_file) {
        ChordProDocument cpDocument = null;
        if(loader instanceof ChordProDocument) {
            cpDocument = (ChordProDocument) loader;
        }

        SongFieldLists importedLists = new SongFieldLists();
        SongDatabase database = activity.library.database;
        // applyDirectives writes scalar fields into song and fills importedLists with the matching
        // tag items. The two branches below merge those lists either through the controls or
        // straight into the state lists.
        ChordProDocument.applyDirectives(loader.getLayout(), database, song, importedLists, song_file);
        if(editorFragment != null) {
            syncItems(editorFragment, editorFragment.fieldListHelper.keysInput, database.keys, importedLists.keys, keys);
            syncItems(editorFragment, editorFragment.fieldListHelper.albumsInput, database.books, importedLists.books, books);
            syncItems(editorFragment, editorFragment.fieldListHelper.artistsInput, database.artists, importedLists.artists, artists);
            syncItems(editorFragment, editorFragment.fieldListHelper.composersInput, database.composers, importedLists.composers, composers);
            syncItems(editorFragment, editorFragment.fieldListHelper.yearsInput, database.years, importedLists.years, years);
            syncItems(editorFragment, editorFragment.fieldListHelper.signaturesInput, database.signatures, importedLists.signatures, signatures);
            syncItems(editorFragment, editorFragment.fieldListHelper.collectionsInput, database.collections, importedLists.collections, collections);
            syncItems(editorFragment, editorFragment.fieldListHelper.setlistsInput, database.setlists, importedLists.setlists, setlists);
            syncItems(editorFragment, editorFragment.fieldListHelper.genresInput, database.genres, importedLists.genres, genres);
            syncItems(editorFragment, editorFragment.fieldListHelper.customGroupsInput, database.customGroups, importedLists.customGroups, customGroups);
            syncItems(editorFragment, editorFragment.fieldListHelper.sourceTypesInput, database.sourceTypes, importedLists.sources, sourceTypes);

            // Refreshes the fields page from song after the lists are merged, so values set by
            // applyDirectives become visible.
            editorFragment.populateFields(song);
        }
        else {
            AppUtils.addAllUnique(importedLists.keys, keys);
            AppUtils.addAllUnique(importedLists.books, books);
            AppUtils.addAllUnique(importedLists.artists, artists);
            AppUtils.addAllUnique(importedLists.composers, composers);
            AppUtils.addAllUnique(importedLists.years, years);
            AppUtils.addAllUnique(importedLists.signatures, signatures);
            AppUtils.addAllUnique(importedLists.collections, collections);
            AppUtils.addAllUnique(importedLists.setlists, setlists);
            AppUtils.addAllUnique(importedLists.genres, genres);
            AppUtils.addAllUnique(importedLists.customGroups, customGroups);
            AppUtils.addAllUnique(importedLists.sources, sourceTypes);
        }

        // The title, structure, capo, tempo and duration steps apply only when the loader is a
        // ChordProDocument.
        if(cpDocument != null) {
            ChordProLayoutState tempSong = cpDocument.getSong();
            if (tempSong.titles.size() > 0) {
                // Use the first non-empty title
                for(String s : tempSong.titles) {
                    if(s.length() > 0) {
                        song.title = s;
                        if(editorFragment != null && editorFragment.titleEdit != null) {
                            editorFragment.titleEdit.setText(s);
                        }
                        break;
                    }
                }
            }

            DisplaySettings displaySettings = song_file.getBookmarks();
            if (tempSong.structure != null) {
                displaySettings.caption = tempSong.structure;
            }

            // A negative capo means none was given. Otherwise it is stored in scrollOffset, and
            // the locked flag follows the capo setting.
            if (tempSong.capo >= 0) {
                displaySettings.scrollOffset = tempSong.capo;
                displaySettings.locked = ChordSettings.enableCapo;
            }
            IntList tempSongTempos = tempSong.tempos;
            if (tempSongTempos.count > 0) {
                // Tempos are appended to the song's existing list rather than replacing it.
                song.tempos.addAll(tempSongTempos);
                if(editorFragment != null) {
                    editorFragment.temposEdit.setText(song.tempos.join(", "));
                }
            }
            // A negative sortKey means none was given. The value is shown in durationEdit through
            // getDisplayPath.
            if (tempSong.duration >= 0) {
                song.sortKey = tempSong.duration;
                if(editorFragment != null) {
                    editorFragment.durationEdit.setText(song.getDisplayPath());
                }
            }
        }
    }

    /**
     * Rejects any new file while the song already holds a file that reports isTextFile or
     * isChordProFile. The message depends on the new file's type: type 2 gives only_one_text and
     * other types cant_combine_text, with only_one_chord_pro and cant_combine_chord_pro used the
     * same way for type 3. Example: an existing PDF plus a new type 3 file is refused by the
     * second check with cant_combine_chord_pro.
     */
    public boolean canAddFile(String newFilepath, boolean showErrorDialog) {
        int type = Entry.getFileType(newFilepath);

        boolean allowNewFile = true;
        for(Entry song_file : song.songs)
        {
            if(song_file.isTextFile()) {
                if(showErrorDialog) {
                    int messageId = (type == 2) ? StringResourceIds.only_one_text : StringResourceIds.cant_combine_text;
                    AppUtils.showMessageDialog(activity, activity.getString(messageId));
                }
                allowNewFile = false;
                break;
            }

            if(song_file.isChordProFile()) {
                if(showErrorDialog) {
                    int messageId = (type == 3) ? StringResourceIds.only_one_chord_pro : StringResourceIds.cant_combine_chord_pro;
                    AppUtils.showMessageDialog(activity, activity.getString(messageId));
                }
                allowNewFile = false;
                break;
            }
        }

        // Text and ChordPro files can't be combined with other files
        if(allowNewFile && song.songs.size() > 0)
        {
            if(type == 2) {
                if(showErrorDialog) {
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.cant_combine_text));
                }
                allowNewFile = false;
            }
            else if(type == 3) {
                if(showErrorDialog) {
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.cant_combine_chord_pro));
                }
                allowNewFile = false;
            }
        }

        // Type 0 files are decoded for their bounds only, without loading pixels; a width or
        // height of -1 means the image could not be read. This dialog is shown even when
        // showErrorDialog is false.
        if(allowNewFile && type == 0)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(newFilepath, options);
            if(options.outHeight == -1 || options.outWidth == -1)
            {
                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.sel_file_invalid));
                allowNewFile = false;
            }
        }

        return allowNewFile;
    }

    /**
     * Each setter only stores the reference; the methods above check for null before using any
     * fragment.
     */
    public void setEditorFragment(SongEditorFieldsFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    public void setFilesFragment(SongEditorFilesFragment filesFragment) {
        this.filesFragment = filesFragment;
    }

    public void setAudioFragment(AudioEditorFragment audioFragment) {
        this.audioFragment = audioFragment;
    }

    public void setMidiFragment(SongEditorMidiFragment midiFragment) {
        this.midiFragment = midiFragment;
    }

    /**
     * Completes an add that addDocumentFile deferred with status -4. The destination comes from
     * pendingPdfs, or from a new import path when none was recorded, and an empty path drops the
     * file. The page count comes from the library matching the render setting. The file is
     * appended to this.song, not the song argument.
     */
    @Override
    public void onDocumentOpened(PdfHandle song_file, Song song) {
        String oldFilepath = song_file.getFilePath();
        String newFilepath = pendingPdfs.get(oldFilepath);
        if(newFilepath == null) {
            newFilepath = activity.getImportPath(oldFilepath, false, false, null, "");
        }
        if(newFilepath.length() == 0) {
            return;
        }

        int pageCount = 0;
        if(!AppSettings.usesQualityRender()) {
            pageCount = PdfLibrary.getPageCount(song_file.getDocument());
        }
        else {
            pageCount = PdfRenderLibrary.getPageCount(song_file.getRenderDocument());
        }

        // Always writes the full range, including "1-1" for one page, unlike addDocumentFile,
        // which widens only past one page.
        song_file.setPdfPath("1-" + pageCount);

        // Appended with the song in the same order, keeping both path lists aligned with
        // this.song.songs.
        filePaths.add(oldFilepath);
        newFilePaths.add(newFilepath);
        this.song.addSong(song_file, false);
        if(filesFragment != null) {
            filesFragment.onFileAppended(song_file);
        }
    }

    /**
     * Has no effect; closing a document changes neither the path lists nor the song.
     */
    @Override
    public void onDocumentClosed(PdfHandle song_file, Song song) {

    }
}
