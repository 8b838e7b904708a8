/*
 * Imports songs, with their PDFs and audio annotations, into the library on a background AsyncTask
 * while a cancelable progress dialog is shown. importSongs shows the dialog and starts ImportTask.
 * For each song, the task copies or reuses audio and PDF files, optionally computes page crop
 * bounds, resolves metadata lists by name, saves the song and adds it to named setlists. The
 * cancelled flag, set by the dialog's cancel listener, is checked between steps to end the task
 * early. Source paths already handled in one run are remembered, so each file is handled only
 * once.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;

import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.TableInfo;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.render.BitmapHelper;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.audio.AudioPlayerControls;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class SongImporter extends FileImporter {
    /**
     * Written by the dialog's cancel listener and read by ImportTask between steps; once it is
     * true, the running task returns false at its next check.
     */
    boolean cancelled = false;
    /**
     * Held weakly; onPostExecute clears the tab selection only if the controller still exists.
     */
    WeakReference<MainScreenController> controllerRef;
    /**
     * The annotation that addSongFromFile fills in. ImportTask sets it before importing the audio file, so
     * addSongFromFile must not run before that.
     */
    SetlistItem currentItem;

    /**
     * Fills currentItem from one audio file. The file is copied to filePath only when all of these
     * hold: there is no conflict or action is not 0, skipCopy is off, and filePath is non-empty
     * and differs from origPath. If the copy fails, or no copy is made, the item points at
     * origPath. The title falls back to the file name, and a zero end offset is replaced by the
     * audio duration. The timestamp is the source file's last-modified time when the original path
     * is kept, and the current time otherwise.
     */
    @Override
    protected void addSongFromFile(String songName, String title, String origPath, String filePath, int pageCount, int start, int end, int custom, String userName, int transpose, float bpm) {
        if ((!this.conflictFound || this.action != 0) && !this.skipCopy) {
            if (filePath.length() > 0 && !origPath.equals(filePath)) {
                try {
                    if (!SafFileUtils.isSafPath(filePath)) {
                        FileUtils.copyFileReplacing(origPath, filePath);
                    } else {
                        File srcF = new File(origPath);
                        File destF = new File(filePath);
                        // The SAF copy reports failure by returning false instead of throwing, so
                        // both failure paths fall back to the original file.
                        if (!SafFileUtils.copyFile(this.contextRef.get(), srcF, destF)) {
                            filePath = origPath;
                        }
                    }
                } catch (IOException e) {
                    filePath = origPath;
                }
            }
        } else {
            filePath = origPath;
        }
        File repFile = new File(filePath);
        // A missing title, or the literal text null in any letter case, becomes the file name; for
        // example, the path /x/Song.mp3 gives Song.mp3.
        if (title == null || title.length() == 0 || title.equalsIgnoreCase("null")) {
            title = repFile.getName();
        }
        File origF = new File(origPath);
        if (end == 0) {
            // Zero end means no end offset was given, so the duration read from the original file
            // is used, and the same value goes into sort order.
            end = AudioPlayerControls.getDuration(this.contextRef.get(), origPath);
            custom = end;
        }
        long dateAdded = System.currentTimeMillis();
        // Equal paths mean the file was not copied, or the copy failed, so the source's own
        // modification time is kept.
        if (origPath.equals(filePath)) {
            dateAdded = origF.lastModified();
        }
        this.currentItem.setTitle(title);
        this.currentItem.updatePath(filePath, 1, 6);
        this.currentItem.setDateAdded(repFile.length());
        this.currentItem.setDateModified(dateAdded);
        this.currentItem.setStartOffset(start);
        this.currentItem.setEndOffset(end);
        this.currentItem.setSortOrder(custom);
        this.currentItem.setSpeed(0.75f);
        this.currentItem.setNotes(userName);
        this.currentItem.setTranspose(transpose);
        this.currentItem.setTempo(bpm);
    }

    /**
     * Conflicts are not auto-resolved and duplicates are not skipped for this importer; the
     * callback is built around this instance.
     */
    public SongImporter(Activity parent, CoreApplication app, MainScreenController controller, boolean generateThumbs) {
        super(null, parent, app, 0, generateThumbs);
        this.controllerRef = new WeakReference<>(controller);
        this.autoResolve = false;
        this.skipDuplicates = false;
        this.callback = new SongImporterCallback(this);
    }

    /**
     * Maps each incoming entry to the database item with the same name, trying the schema lookup
     * first and the type lookup second. An entry found by neither is added to the library, as the
     * file imports add a name they don't find; one that can't be added is dropped. Null or empty
     * input gives an empty list.
     */
    protected <T extends SongList> ArrayList<T> resolveItems(T[] items, TableInfo schema, int linkType) {
        if (items == null || items.length == 0) {
            return new ArrayList<>();
        }
        ArrayList list = new ArrayList();
        // Output keeps input order, with one resolved item for each entry that could be found or
        // created.
        for (T data : items) {
            String listName = data.toString();
            SongList real = this.library.database.findItemByName(schema, listName, linkType);
            if (real == null) {
                real = this.library.database.lookupItem(data.toString(), linkType);
            }
            if (real == null) {
                real = this.library.database.createItemByType(listName, linkType);
            }
            if (real != null) {
                list.add(real);
            }
        }
        return list;
    }

    /**
     * Returns without any dialog or task when the context has been collected. The setlist map may
     * be null, in which case no song is added to a setlist.
     */
    public void importSongs(ArrayList<Song> songsToImport, HashMap<Song, ArrayList<Setlist>> setlistsBySong) {
        Context parent = this.contextRef.get();
        if (parent == null) {
            return;
        }
        // The dialog is indeterminate and cancelable; cancelling only sets the flag, so the task
        // stops at its next check rather than at once.
        ProgressDialog progDlg = ProgressDialog.show(parent, parent.getString(StringResourceIds.song_add_progress_title),
            parent.getString(StringResourceIds.song_add_progress_message), true, true,
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    SongImporter.this.cancelled = true;
                }
            });
        // Touches outside the dialog don't cancel the import.
        progDlg.setCanceledOnTouchOutside(false);

        new ImportTask(this, progDlg, songsToImport, setlistsBySong).execute(new Void[0]);
    }

    /**
     * Does the import off the UI thread and holds the importer weakly; every exit before the end
     * of the song list returns false.
     */
    static class ImportTask extends AsyncTask<Void, Void, Boolean> {
        final ArrayList<Song> songs;
        final HashMap<Song, ArrayList<Setlist>> setlistsBySong;
        WeakReference<SongImporter> importerRef;
        final ProgressDialog dialog;
        /**
         * Created in the constructor, so it is bound to the looper of the thread that builds the
         * task; dialog updates posted from doInBackground run on that thread.
         */
        final Handler handler;

        public ImportTask(SongImporter importer, ProgressDialog pDlg, ArrayList<Song> songsToImport, HashMap<Song, ArrayList<Setlist>> setlists) {
            this.importerRef = new WeakReference<>(importer);
            this.dialog = pDlg;
            this.songs = songsToImport;
            this.setlistsBySong = setlists;
            this.handler = new Handler();
        }

        /**
         * Returns false when the importer or its context is gone, when the import is cancelled, or
         * on any exception; songs saved before that stay saved.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            SongImporter importer = this.importerRef.get();
            if (importer == null) {
                return false;
            }
            Context parent = importer.contextRef.get();
            if (parent == null) {
                return false;
            }
            try {
                // Keyed by original PDF path: the first handle for a path is copied, and later
                // handles with the same path take its stored file values.
                HashMap<String, PdfHandle> pathToHandle = new HashMap<>();
                // Works the same way for audio, keyed by annotation file path, so a shared audio
                // file is imported once per run.
                HashMap<String, SetlistItem> importToCurrentItem = new HashMap<>();
                Iterator<Song> it = this.songs.iterator();
                while (it.hasNext()) {
                    final Song song = it.next();
                    // Posted to the handler because the dialog may only be changed on its own
                    // thread; the message names the song about to be processed.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImportTask.this.dialog.setMessage(parent.getString(StringResourceIds.song_add_progress_message2, new Object[]{song.title}));
                        }
                    });
                    if (song.annotations.size() > 0) {
                        for (SetlistItem annotation : song.annotations) {
                            // Checked before each annotation, so cancelling in the middle of a
                            // song stops before the next audio import.
                            if (importer.cancelled) {
                                return false;
                            }
                            importer.currentItem = annotation;
                            SetlistItem duplicate = importToCurrentItem.get(annotation.getFilePath());
                            if (duplicate == null) {
                                // The map holds the annotation object itself, so the values the
                                // import writes into it are the ones later duplicates copy.
                                importToCurrentItem.put(annotation.getFilePath(), annotation);
                                importer.importAudioFile(new File(annotation.getFilePath()));
                            } else {
                                // Already imported once: copy the stored values instead of importing again
                                annotation.setTitle(duplicate.getTitle());
                                annotation.setFilePath(duplicate.getFilePath());
                                annotation.setStartOffset(duplicate.getStartOffset());
                                annotation.setEndOffset(duplicate.getEndOffset());
                                annotation.setSortOrder(duplicate.getSortOrder());
                                annotation.setSpeed(duplicate.getSpeed());
                                annotation.setDateAdded(duplicate.getDateAdded());
                                annotation.setDateModified(duplicate.getDateModified());
                            }
                        }
                    }
                    for (PdfHandle pdf : song.songs) {
                        PdfHandle dupPdf = pathToHandle.get(pdf.getFilePath());
                        if (dupPdf == null) {
                            String originalPath = pdf.getFilePath();
                            // An empty result means no target could be chosen, and the PDF then
                            // stays at its original path.
                            String targetPath = importer.resolveTargetPath(song.title, pdf.getFilePath(), false, false, false);
                            if (targetPath.equals("")) {
                                targetPath = originalPath;
                            }
                            if (importer.cancelled) {
                                return false;
                            }
                            // Uses the same copy rule as addSongFromFile; after a failed copy the
                            // handle keeps the original path.
                            if ((!importer.conflictFound || importer.action != 0) && !importer.skipCopy && targetPath.length() > 0 && !originalPath.equals(targetPath)) {
                                try {
                                    if (!SafFileUtils.isSafPath(targetPath)) {
                                        FileUtils.copyFileReplacing(originalPath, targetPath);
                                    } else {
                                        File srcF = new File(originalPath);
                                        File destF = new File(targetPath);
                                        if (!SafFileUtils.copyFile(importer.contextRef.get(), srcF, destF)) {
                                            targetPath = originalPath;
                                        }
                                    }
                                } catch (IOException e) {
                                    targetPath = originalPath;
                                }
                            }
                            if (importer.cancelled) {
                                return false;
                            }
                            pdf.setFilePath(targetPath);
                            // Keyed by the original path so that later handles with the same
                            // source match, even though this handle now holds the target path.
                            pathToHandle.put(originalPath, pdf);
                        } else {
                            // Reuses the first handle's stored file path, size, last-modified time
                            // and setPath value instead of copying again.
                            pdf.setFilePath(dupPdf.getFilePath());
                            pdf.setFileSize(dupPdf.getFileSize());
                            pdf.setLastModified(dupPdf.getLastModified());
                            pdf.setPath(dupPdf.getPath());
                        }
                        // With copyFiles on, crop bounds are computed for every page of the song.
                        // A break leaves only this page loop; a later cancel check then ends the
                        // task.
                        if (importer.copyFiles) {
                            PointF scaleIn = new PointF();
                            int pageCount = song.pages.size();
                            for (int i = 0; i < pageCount; i++) {
                                PageSettings pg = song.pages.get(i);
                                if (importer.cancelled) {
                                    break;
                                }
                                Bitmap bm = importer.thumbnailCache.renderPage(song, pg.pdf, i, scaleIn);
                                // Bounds are found on the scaled bitmap, so map them back to page size
                                pg.crop = BitmapHelper.extractBounds(bm, (int) ((importer.density * 10.0f) + 0.5f));
                                // Each edge is divided by the horizontal scale; with a scale of
                                // 0.5, an edge at 40 on the bitmap becomes 80.
                                pg.crop.left = (int) (((float) pg.crop.left) / scaleIn.x);
                                pg.crop.top = (int) (((float) pg.crop.top) / scaleIn.x);
                                pg.crop.right = (int) (((float) pg.crop.right) / scaleIn.x);
                                pg.crop.bottom = (int) (((float) pg.crop.bottom) / scaleIn.x);
                                // Each page bitmap is recycled at once, so only one is held at a
                                // time.
                                if (bm != null) {
                                    bm.recycle();
                                }
                            }
                        }
                    }
                    if (importer.cancelled) {
                        return false;
                    }
                    // Every metadata list is resolved by name to library items before the song is
                    // saved.
                    SongDatabase db = importer.library.database;
                    ArrayList<Book> books = importer.resolveItems(song.books, Book.schema, 3);
                    ArrayList<Artist> artists = importer.resolveItems(song.artists, Artist.schema, 2);
                    ArrayList<Genre> genres = importer.resolveItems(song.genres, Genre.schema, 4);
                    ArrayList<SourceList> sources = importer.resolveItems(song.sourceTypes, SourceList.typeInfo, 6);
                    ArrayList<Composer> composers = importer.resolveItems(song.composers, Composer.schema, 8);
                    ArrayList<CustomGroup> customGroups = importer.resolveItems(song.customGroups, CustomGroup.schema, 7);
                    ArrayList<PdfHandle> pdfFiles = song.songs;
                    ArrayList<SetlistItem> annotations = song.annotations;
                    ArrayList<PageSettings> pageSettings = song.pages;
                    Song s = db.saveSong(books, artists, genres, sources, composers, customGroups, pdfFiles, annotations, pageSettings, importer.resolveItems(song.keys, Key.columns, 5), importer.resolveItems(song.signatures, Signature.signatureTable, 9), importer.resolveItems(song.years, Year.schema, 10), importer.resolveItems(song.collections, Collection.schema, 1), song);
                    // A null from saveSong skips the recent-list entry and the setlist additions;
                    // the loop still goes on to the next song.
                    if (s != null) {
                        db.saveRecent(new Marker(-1, s));
                        if (this.setlistsBySong != null) {
                            // Looked up by the incoming song object. Each named setlist is found
                            // or created, and the saved song is added to it.
                            ArrayList<Setlist> songsToAddToSetlists = this.setlistsBySong.get(song);
                            if (songsToAddToSetlists != null) {
                                for (Setlist addToSetlist : songsToAddToSetlists) {
                                    SongList setlist = db.findItemByName(Setlist.setlistTable, addToSetlist.name, 0);
                                    if (setlist == null) {
                                        setlist = db.createSetlist(addToSetlist.name);
                                    }
                                    if (setlist != null) {
                                        db.addSongsToList(setlist, new ArrayList<>(Collections.singletonList(s)));
                                    }
                                }
                            }
                        }
                    }
                    // Checked after each save, so a cancelled import keeps every song already
                    // saved.
                    if (importer.cancelled) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e2) {
                // Any exception ends the whole run; songs saved earlier are not undone here.
                return false;
            } finally {
                // Runs on every exit from the try, including cancel returns, success and
                // exceptions.
                if (importer.thumbnailCache != null) {
                    importer.thumbnailCache.closeAll();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Skips showing the dialog once the importer has been collected.
            if (this.importerRef.get() == null) {
                return;
            }
            this.dialog.show();
        }

        /**
         * Runs after success and failure alike and ignores the result. It dismisses the dialog if
         * it is still showing, swallowing any error from the dismiss, then clears the controller's
         * tab selection.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            SongImporter importer = this.importerRef.get();
            if (importer == null) {
                return;
            }
            try {
                if (this.dialog.isShowing()) {
                    AppUtils.dismissSafely(this.dialog);
                }
            } catch (Exception e) {
            }
            MainScreenController controller = importer.controllerRef.get();
            if (controller != null) {
                controller.clearTabSelection();
            }
        }
    }
}
