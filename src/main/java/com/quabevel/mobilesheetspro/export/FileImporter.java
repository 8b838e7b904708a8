package com.quabevel.mobilesheetspro.export;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.SparseArray;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.drive.Drive;
import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.common.PdfDocumentHandle;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.AutoScrollSettings;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PageLayout;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.database.SongState;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.dialogs.FileConflictDialog;
import com.quabevel.mobilesheetspro.dialogs.RenameDialog;
import com.quabevel.mobilesheetspro.dialogs.SongConflictDialog;
import com.quabevel.mobilesheetspro.render.BitmapHelper;
import com.quabevel.mobilesheetspro.render.SongPageRenderer;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.annotations.OvalShape;
import com.quabevel.mobilesheetspro.ui.annotations.FreehandAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.PolylineAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.ShapeRectAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;
import com.quabevel.mobilesheetspro.ui.audio.AudioPlayerControls;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One instance holds the state of a whole import run: counters, the log, remembered conflict
 * answers and per-song flags. Its own monitor is the lock that the dialog answers notify.
 */
public class FileImporter {
    /**
     * Supplies the database that songs, setlists and groups are read from and saved to, and the
     * layoutEngine used when pages are reloaded.
     */
    final CoreApplication library;
    /**
     * Held weakly, so every method that needs a Context reads it again and returns early, with
     * false or null where there is a result, once it has been cleared.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Combined with a non-empty list of songs that use the file to set the flag passed to
     * FileConflictDialog. askNameConflict also requires that the source is not a type 6 file.
     */
    protected boolean askOnConflict = true;
    /**
     * Names of files that failed, added next to each failCount increment on most failure paths.
     * Header and marker errors in importMsfFile only bump the count.
     */
    ArrayList<String> failedNames = new ArrayList<>();
    /**
     * Incremented by every failure path, including FileConflictAnswer.onCancel, so it can be
     * greater than failedNames.size().
     */
    int failCount = 0;
    /**
     * Progress, cancellation and song creation go through this object. isCancelled is polled
     * between steps and after every blocking dialog.
     */
    Callback callback;
    /**
     * Null until resetLog is called, and every failure or success path appends to it, so resetLog
     * must come first.
     */
    StringBuilder log;
    /**
     * Set only while importTextFile runs importFileBatch. importFileBatch reads layout and
     * encoding from it for text entries, and it is passed to Callback.addSong.
     */
    TextPageLoader pageSource;
    /**
     * Shared scratch buffer of 1,000,000 bytes, used to copy or skip packaged payloads and to read
     * OneDrive downloads.
     */
    byte[] buffer = new byte[1000000];
    /**
     * Screen density, taken once in the constructor. It scales the bitmap margin in
     * importFileBatch and is passed to every annotation that readAnnotation builds.
     */
    float density = 0;
    /**
     * When true, the constructor creates thumbnailCache and importFileBatch renders pages to
     * measure crop bounds; updateSongFile and replaceSongFile also copy it into
     * PageOptions.useThumbnails.
     */
    boolean copyFiles = true;
    /**
     * Maps a payload key from a packaged file to the path it was extracted to. It is recreated for
     * each importMsfFile call, so only repeats within one file reuse a path.
     */
    HashMap<String, String> pathByKey;
    /**
     * Selects how resolveBaseName derives a title: 0 uses AppUtils.formatDisplayName, and any
     * other value strips the last extension from the given name.
     */
    int sourceType = 0;
    /**
     * Bound to the main looper in the constructor. Every dialog is posted through it, because the
     * import itself runs on a thread that then blocks.
     */
    Handler handler = null;
    /**
     * Counts accepted files for progress display. importFiles decrements it when a batch adds
     * nothing, so pages joined into one song still count only once.
     */
    int songCount = 0;
    /**
     * The last conflict resolution chosen. resolveTargetPath and resolveCopyPath copy it into
     * action at their start, so an apply-to-all answer carries over to later files.
     */
    int lastAction = -1;
    /**
     * Resolution for the current file: 0 and 2 use the existing target path, 1 opens a rename
     * dialog, 3 updates or replaces the songs that use the file, and 4 skips the file. -1 means
     * nothing has been chosen yet.
     */
    int action = -1;
    /**
     * Written by the setlist match dialog: 1 creates a new setlist, 0 updates the existing one,
     * and -1 follows a cancel. It is reset before each setlist so a stale answer is never reused.
     */
    int setlistChoice = -1;
    /**
     * Cleared when the user chooses to overwrite an existing song. resolveCopyPath then lets files
     * that already belong to currentSong be reused without a prompt.
     */
    boolean newSong = true;
    /**
     * True when the imported setlist is saved as a new one. It is false when setlistChoice 0
     * reuses the id of an existing setlist.
     */
    boolean setlistOk = true;
    /**
     * The existing song being overwritten in importSongEntries, or null. resolveCopyPath compares
     * it against the songs that already reference a target file.
     */
    Song currentSong = null;
    /**
     * Counts files taken up for import. It is decremented when duplicates are skipped and reported
     * through getTotalFiles.
     */
    int totalFiles = 0;
    /**
     * When set, a conflicting non-audio file with matching songs updates those songs without a
     * dialog. Identical content is also treated as an update instead of a plain reuse.
     */
    boolean overwriteAll = false;
    /**
     * The apply-to-all flag from the last conflict answer. When it is set, a remembered action is
     * applied without showing a dialog again.
     */
    boolean autoResolve = false;
    /**
     * Four-byte sliding window reused by seekMarker across calls, so seekMarker must not be
     * entered from two threads at once.
     */
    byte[] header = new byte[4];
    /**
     * Format version read from the packaged file header. Readers compare it against thresholds
     * such as 3, 5, 8, 10, 12, 14 and 15 to decide which optional fields are present.
     */
    int fileVersion = -1;
    /**
     * When set, importFile accepts only type 6 files. When clear, it skips type 6 files.
     */
    boolean convertOnly = false;
    /**
     * Read from the header for versions 5 and up, and true for older files. When false, the song
     * metadata, view fields, per-page transform fields and text-file settings are absent from the
     * stream.
     */
    boolean hasSongExtras = true;
    /**
     * Read from the header along with the other section flags. The shown readers never consult it.
     */
    boolean hasSetlistExtras = true;
    /**
     * Read from the header along with the other section flags. The shown readers never consult it.
     */
    boolean hasTextItems = true;
    /**
     * Read from the header along with the other section flags. The shown readers never consult it.
     */
    boolean hasLayout = true;
    /**
     * Songs touched by the last update of an existing file. importFileBatch uses them to attach
     * matching audio when a duplicate was merged into existing songs.
     */
    ArrayList<Song> updatedSongs = new ArrayList<>();
    /**
     * Package-specific cache fragment that isInCache also accepts as a match, in addition to the
     * cache root.
     */
    String cacheMarker;
    /**
     * Absolute cache directory. Paths under it count as temporary and are always copied into
     * storage, never linked in place.
     */
    String cacheRoot;
    /**
     * Renders pages to measure content bounds. It is only created when copyFiles is true, so other
     * code must check copyFiles or null before using it.
     */
    SongPageRenderer thumbnailCache;
    /**
     * Audio counterpart of lastAction. It is remembered separately so that choices for audio
     * payloads in packaged files do not change how sheet files are handled.
     */
    int lastSongAction = -1;
    /**
     * Audio counterpart of action, set by resolveConflictWithStream for audio payloads.
     */
    int songAction = -1;
    /**
     * Written by the song conflict dialog answer. 0 means overwrite the existing song, and any
     * other value keeps the import as a new song.
     */
    int songChoice = -1;
    /**
     * When set, a file already referenced by the library is not imported again; resolveTargetPath
     * and importFileBatch signal this with action 3 and an empty path.
     */
    boolean skipDuplicates = false;
    /**
     * Directory of the last computed destination, including the song subdirectory when
     * createSubdirs is on.
     */
    String targetDir;
    /**
     * When true, importSongEntries neither resets songChoice per song nor shows the song conflict
     * dialog, so the last answer applies to every later song.
     */
    boolean skipSongPrompt = false;
    /**
     * Set when the destination already exists and a resolution was needed. With action 0 it tells
     * callers to use the existing file instead of copying.
     */
    boolean conflictFound = false;
    /**
     * Set when the destination already holds identical content, so callers point at it without
     * copying.
     */
    boolean skipCopy = false;
    /**
     * Format strings loaded on the first importMsfFile call and used for progress messages. They
     * stay null until then.
     */
    String setlistLabel = null;
    String songInSetlistLabel = null;
    String songLabel = null;
    /**
     * Output slot for conflict resolution. The dialog answers write it on the main thread, and the
     * worker reads it after wait returns.
     */
    String resultPath;
    /**
     * One-shot title override given to importFile. resolveBaseName consumes and clears it, so only
     * the next derived title uses it.
     */
    String pendingName;

    /**
     * Must be given a Context whose main looper receives the dialogs. The renderer is built only
     * for copying imports, and the density and cache paths are captured once.
     */
    public FileImporter(Callback cb, Context context, CoreApplication application, int type, boolean copy) {
        callback = cb;
        contextRef = new WeakReference<>(context);
        handler = new Handler(context.getMainLooper());
        library = application;
        cacheRoot = FileUtils.getCacheDirPath(context);
        copyFiles = copy;
        density = context.getResources().getDisplayMetrics().density;
        sourceType = type;
        cacheMarker = context.getPackageName() + "/cache";
        if (copyFiles)
            thumbnailCache = new SongPageRenderer(context);
    }

    /**
     * Picks a song title from a file name in this order: a pending name, then the display name for
     * source type 0, then the name with its last extension removed. For example, with sourceType
     * 1, "Song.v2.pdf" becomes "Song.v2", and a name without a dot is returned whole.
     */
    protected String resolveBaseName(String path) {
        String base;
        if (pendingName != null && pendingName.length() > 0) {
            base = pendingName;
            // Cleared after use so that the next file in the run falls back to its own file name.
            pendingName = null;
        } else if (sourceType == 0)
            base = AppUtils.formatDisplayName(path, false);
        else {
            base = path;
            int i = base.lastIndexOf('.');
            if (i >= 0)
                base = base.substring(0, i);
        }
        return base;
    }

    /**
     * Reads an XML setlist: the first Name element chooses or creates the setlist, and every Song
     * element is matched to a library song by parseSetlistSong. The result is true once a setlist
     * name was found, even when the final save only fails into the log and counters; it is false
     * on cancel, when no name was found, or on an exception.
     */
    public boolean importSetlistFile(String filePath) {
        Context context = contextRef.get();
        if (context == null)
            return false;
        InputStream fin = null;
        try {
            fin = SafFileUtils.openInputStreamByPath(contextRef.get(), filePath);
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(fin, null);

            Setlist setlist = null;
            int event = xmlParser.getEventType();
            ArrayList<Song> songs = new ArrayList<>();
            do {
                // Cancellation is checked on every parser event, so a long file stops soon after
                // the user cancels.
                if (callback.isCancelled())
                    return false;
                if (event == XmlPullParser.START_TAG) {
                    String name = xmlParser.getName();
                    if (name.equals("Song")) {
                        // Matched songs are collected in file order, and the setlist is only
                        // filled after the whole document has been read.
                        parseSetlistSong(xmlParser, songs);
                    } else if (name.equals("Name") && setlist == null) {
                        event = xmlParser.next();
                        // a non-text event is examined again without advancing the parser
                        if (event != XmlPullParser.TEXT)
                            continue;
                        name = xmlParser.getText();
                        setlist = library.database.findSetlistByName(name);
                        if (setlist != null) {
                            // Blocks this thread until the dialog is dismissed, and setlistChoice
                            // then holds the answer.
                            showSetlistMatchDialog(name);
                            if (callback.isCancelled())
                                return false;
                        }

                        // A name that matches an existing setlist still gets a new setlist when
                        // the user chose 1; a choice of 0 keeps and updates the existing one.
                        if (setlist == null || setlistChoice == 1) {
                            setlist = library.database.createSetlist(name);
                            log.append(context.getString(StringResourceIds.created_setlist, name));
                            log.append("\n");
                        } else {
                            log.append(context.getString(StringResourceIds.updating_setlist, name));
                            log.append("\n");
                        }
                    }
                }

                event = xmlParser.next();
            } while (event != XmlPullParser.END_DOCUMENT);

            // A file without a Name element has nothing to attach songs to, so it is recorded as a
            // failed import.
            if (setlist == null) {
                File f = new File(filePath);
                String fileName = f.getName();
                log.append(context.getString(StringResourceIds.setlist_name_not_found, fileName));
                log.append("\n");
                failedNames.add(fileName);
                failCount++;
            } else {
                // Updating replaces the setlist's contents instead of merging, so the file's song
                // order becomes the setlist order.
                setlist.songs.clear();

                for (Song song : songs)
                    setlist.addSong(song);

                boolean ret = library.database.saveItem((SongList) setlist);
                if (!ret) {
                    File f = new File(filePath);
                    String fileName = f.getName();
                    log.append(context.getString(StringResourceIds.file_import_failed, fileName));
                    log.append("\n");
                    failedNames.add(fileName);
                    failCount++;
                }
                return true;
            }
        } catch (Exception ex) {
            File f = new File(filePath);
            String fileName = f.getName();
            log.append(context.getString(StringResourceIds.file_import_failed, fileName));
            log.append("\n");
            failedNames.add(fileName);
            failCount++;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex) {
                }
            }
        }

        return false;
    }

    /**
     * Lets callers outside the importer record a failure with the same log line and counters that
     * the importer's own failure paths use.
     */
    public void recordFailure(String fileName) {
        Context context = contextRef.get();
        if (context == null)
            return;
        log.append(context.getString(StringResourceIds.file_import_failed, fileName));
        log.append("\n");
        failedNames.add(fileName);
        failCount++;
    }

    /**
     * Must be called before any import, because the log starts out null and every import path
     * appends to it.
     */
    public void resetLog() {
        log = new StringBuilder();
    }

    /**
     * Shows the song conflict dialog on the main thread and blocks the worker until the answer
     * object, given this importer as its lock, notifies it. The caller then reads songChoice.
     */
    protected void promptSelection(final String name) {
        synchronized (this) { // posted under the lock, so that the answer can't notify before the wait
        handler.post(() -> {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            new SongConflictDialog(context, name, new SongConflictAnswer(this, FileImporter.this)).show();
        });

        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        }
    }

    /**
     * Reads one file record of a packaged song and appends its entry to song.songs. The fields
     * come in a fixed order: id, type, page range, file name, stored path, payload size and
     * payload key, followed by the payload bytes when present.
     */
    protected void readSongFiles(DataInputStream dataIn, Song song) throws IOException {
        int fileId = dataIn.readInt();
        int type = dataIn.readInt();
        String pageRange = dataIn.readUTF();
        String fileName = dataIn.readUTF();
        String path = dataIn.readUTF();
        long size = dataIn.readLong();
        String key = dataIn.readUTF();

        // Type 5 entries carry no payload and get an empty path, so nothing is read or copied for
        // them.
        if (type == 5) {
            PdfHandle p = new PdfHandle("", fileId, type, pageRange, size, System.currentTimeMillis());
            song.songs.add(p);
        } else {
            // A key already extracted earlier in this file is reused, and no payload bytes are
            // read for it here, so the stream stores each key's content only once.
            String target = pathByKey.get(key);
            boolean isNew = target == null;
            if (isNew)
                target = resolveCopyPath(song.title, fileName, false, size, dataIn);
            // An empty target means the conflict was answered by skipping or by replacing existing
            // songs. With action 3 the payload was already read by replaceSongFile, so it is
            // skipped here only for the other answers.
            if (target.length() > 0) {
                File targetFile = new File(target);
                if (isNew && size > 0) {
                    // Copies exactly size bytes from the stream into the new file, which leaves
                    // the stream at the next field.
                    DocumentIo.copyStreamToFile(contextRef.get(), buffer, size, targetFile, dataIn, false);
                    pathByKey.put(key, target);
                }

                PdfHandle p = new PdfHandle(target, fileId, type, pageRange, size, targetFile.lastModified());
                // Keeps the path stored in the package on the entry next to the new local file
                // path.
                p.setPath(path);
                song.songs.add(p);
            } else if (action != 3)
                DocumentIo.skipFully(dataIn, buffer, (int) size);

            // chord pro and text files carry their display settings
            if ((type == 2 || type == 3) && song.songs.size() > 0) {
                if (hasSongExtras) {
                    // One byte tells whether a settings block follows; when it is absent, no
                    // further bytes belong to this record.
                    int hasSettings = dataIn.read();
                    if (hasSettings == 1) {
                        // The settings block is framed by two markers. Seeking the closing marker
                        // also steps over any trailing fields that this reader does not know.
                        seekMarker(dataIn, -64254);
                        DisplaySettings bookmark = new DisplaySettings(-1);
                        bookmark.topMargin = dataIn.read();
                        bookmark.bottomMargin = dataIn.readShort();
                        bookmark.rightMargin = dataIn.readShort();
                        bookmark.pageSpacing = dataIn.readShort();
                        bookmark.zoomMode = dataIn.readShort();
                        bookmark.scale = dataIn.readFloat();
                        bookmark.viewMode = dataIn.readInt();
                        bookmark.backgroundColor = dataIn.readInt();
                        bookmark.pageIndex = dataIn.readInt();
                        bookmark.zoomLevel = dataIn.read();
                        // Rotation was added in version 3, and older files get 0 so that later
                        // reads stay aligned.
                        if (fileVersion >= 3)
                            bookmark.rotation = dataIn.read();
                        else
                            bookmark.rotation = 0;
                        bookmark.fitMode = dataIn.read();
                        bookmark.scrollOffset = dataIn.read();
                        bookmark.caption = dataIn.readUTF();
                        bookmark.bounds = new ChordKey((byte) dataIn.read());
                        bookmark.showAnnotations = dataIn.read() > 0;
                        bookmark.smoothScroll = dataIn.read() > 0;
                        bookmark.keepAwake = dataIn.read() > 0;
                        bookmark.nightMode = dataIn.read() > 0;
                        bookmark.twoPage = dataIn.read() > 0;
                        bookmark.locked = dataIn.read() > 0;
                        bookmark.leftMargin = dataIn.read();
                        if (fileVersion >= 14)
                            bookmark.autoScroll = dataIn.read() > 0;
                        seekMarker(dataIn, -64231);

                        // With action 4 the file was skipped, so the settings are still read to
                        // keep the stream aligned but are not applied to the previous entry.
                        if (action != 4)
                            song.songs.get(song.songs.size() - 1).setBookmarks(bookmark);
                    }
                } else if (action != 4)
                    song.songs.get(song.songs.size() - 1).setBookmarks(new DisplaySettings(-1));
            }
        }
    }

    /**
     * Asks on the main thread whether a setlist with an existing name should be created anew or
     * updated, and blocks the worker until the dialog is dismissed.
     */
    protected void showSetlistMatchDialog(final String setlistName) {
        synchronized (this) { // posted under the lock, so that the answer can't notify before the wait
        handler.post(() -> {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
            builder.setTitle(context.getString(StringResourceIds.setlist_match_title));
            builder.setMessage(context.getString(StringResourceIds.setlist_match_found, setlistName));

            // Each button only sets setlistChoice. The dialog's dismissal that follows wakes the
            // worker.
            builder.setPositiveButton(context.getString(StringResourceIds.ddCreate), (dialog, which) -> setlistChoice = 1);

            builder.setNeutralButton(context.getString(StringResourceIds.update), (dialog, which) -> setlistChoice = 0);

            builder.setNegativeButton(context.getString(StringResourceIds.cancelText), (dialog, which) -> {
                callback.cancel();
                setlistChoice = -1;
            });
            // Back or cancel cancels the whole import, so callers check callback.isCancelled()
            // right after this method returns.
            builder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> {
                callback.cancel();
                setlistChoice = -1;
            });
            Dialog dialog = builder.create();
            // Dismissal is the single wake-up point, reached after a button, a cancel or a
            // programmatic dismiss, so the worker is notified once per dialog.
            dialog.setOnDismissListener(dialog1 -> {
                synchronized (FileImporter.this) {
                    FileImporter.this.notifyAll();
                }
            });
            // Outside touches are disabled, so that the dialog closes only through a button or
            // back.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });

        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        }
    }

    /**
     * Reads one highlight record as page number, matrix number, the four bounds, stroke width,
     * alpha, inset, corner radius and color. It is appended with id -1 so that saving the song
     * assigns a real id.
     */
    protected void readShapes(DataInputStream dataIn, Song song) throws IOException {
        int pageNumber = dataIn.readInt();
        int matrixNumber = dataIn.readInt();

        float top = dataIn.readFloat();
        float bottom = dataIn.readFloat();
        float left = dataIn.readFloat();
        float right = dataIn.readFloat();

        float strokeWidth = dataIn.readFloat();
        float alpha = dataIn.readFloat();
        float rectInset = dataIn.readFloat();
        float cornerRadius = dataIn.readFloat();
        int color = dataIn.readInt();

        PageTransform highlight = new PageTransform(-1, top, bottom, left, right, pageNumber, matrixNumber, strokeWidth,
                alpha, rectInset, cornerRadius, song, color);
        song.highlights.add(highlight);
    }

    /**
     * Reads one text item. Its trailing data depends on the type: links carry a count-prefixed
     * list of triggers, types 9, 13 and 14 carry one extra string, and other types carry nothing
     * more.
     */
    protected void readTextItems(DataInputStream dataIn, Song song) throws IOException {
        String text = dataIn.readUTF();
        int pageNumber = dataIn.readInt();
        int type = dataIn.readInt();
        int targetPage = dataIn.readInt();
        int targetFlags = dataIn.readInt();

        float x = dataIn.readFloat();
        float y = dataIn.readFloat();
        float width = dataIn.readFloat();
        float height = dataIn.readFloat();
        int column = 1;
        // The column field exists from version 10; older files get column 1.
        if (fileVersion >= 10)
            column = dataIn.readInt();

        DrawElement el;
        if (type == 0) { // it's a link
            ArrayList<MidiTrigger> triggers = new ArrayList<>();

            // The trigger count is followed by that many nested trigger records, each read
            // recursively by readNestedFilter.
            int count = dataIn.readInt();

            for (int i = 0; i < count; ++i)
                triggers.add(readNestedFilter(dataIn));

            el = new DrawElement(-1, text, x, y, pageNumber, width, height, triggers, column, song);
        } else if (type != 9 && type != 14 && type != 13) {
            el = new DrawElement(-1, text, x, y, pageNumber, width, height, type, targetPage, targetFlags, null,
                    column, song);
        } else {
            String bm = dataIn.readUTF();
            // Only types 9 and 13 have their string run through the database's resolvePath; type
            // 14 keeps the string as stored.
            if (type == 9 || type == 13)
                bm = library.database.resolvePath(bm);
            el = new DrawElement(-1, text, x, y, pageNumber, width, height, type, targetPage, targetFlags, bm, column,
                    song);
        }

        song.bookmarks.add(el);
    }

    /**
     * Reads the metronome record into a new SongState. Ints and single-byte booleans alternate
     * exactly in this order, so changing the order would misread every following field.
     */
    protected void readPageSettings(DataInputStream dataIn, Song song) throws IOException {
        SongState s = new SongState(-1L);
        s.sig1 = dataIn.readInt();
        s.sig2 = dataIn.readInt();
        s.subdivision = dataIn.readInt();
        s.soundFx = dataIn.readInt();
        s.accentFirst = dataIn.read() > 0;
        s.autoStart = dataIn.read() > 0;
        s.countIn = dataIn.read() > 0;
        s.numberCount = dataIn.readInt();
        s.autoTurn = dataIn.read() > 0;
        song.metronome = s;
    }

    /**
     * Java evaluates arguments from left to right, so the constructor receives the stream fields
     * in file order. Reordering the parameters would require reordering these reads.
     */
    protected void readLayoutSettings(DataInputStream dataIn, Song song) throws IOException {
        AutoScrollSettings s = new AutoScrollSettings(-1, song.index, dataIn.readInt(), dataIn.readInt(),
                dataIn.readInt(), dataIn.readInt(), dataIn.readInt(), dataIn.read() > 0, dataIn.readInt());
        song.viewSettings = s;
    }

    /**
     * Dispatches one file by type and returns false only to stop the run: when the free song limit
     * is reached or the context or callback is gone. Unknown types and filtered types return true
     * and are not counted in totalFiles.
     */
    public boolean importFile(File f, PendingFiles pending, String baseName) {
        Context context = contextRef.get();
        if (callback == null || context == null)
            return false;

        // When AppSettings.isUnlocked() returns true and the library already holds 8 songs or
        // more, the run stops here before anything is read.
        if (AppSettings.isUnlocked() && library.database.songs.size() >= 8) {
            log.append(context.getString(StringResourceIds.free_song_limit_reached));
            log.append("\n");
            return false;
        }

        String name = f.getName();
        // The caller's base name becomes the one-shot title for the next song that this file
        // produces.
        pendingName = baseName;
        int type = Entry.getFileType(name);
        if (type != -1) {
            // convertOnly runs handle only type 6 files, and normal runs skip type 6, so each file
            // type is handled by one kind of run.
            if (convertOnly && type != 6)
                return true;
            else if (!convertOnly && type == 6)
                return true;

            totalFiles++;
        } else
            return true;

        // Empty or hidden files are counted as failures but return true, so the run goes on with
        // the next file.
        if (f.length() == 0 || f.isHidden()) {
            log.append(context.getString(StringResourceIds.file_import_failed, name));
            log.append("\n");
            failedNames.add(name);
            failCount++;
            return true;
        }

        songCount++;
        boolean imgFile = type == 0;
        // Pending images are flushed into their own song before this file is handled. This happens
        // when joining is disabled, when this file is not an image, or when its name is not
        // similar to the first pending image. For example, "page02.jpg" after a pending
        // "page01.jpg" stays in the same batch.
        if ((pending.files.size() > 0 && !LibrarySettings.joinImportedImages) ||
                (pending.hasPending && (!imgFile || !namesSimilar(name, pending.files.get(0).getName(), 3)))) {
            pending.hasPending = false;
            importFiles(pending.files, false);

            // The flushed batch may have just reached the song limit, so the limit is checked
            // again before this file adds more.
            if (AppSettings.isUnlocked() && library.database.songs.size() >= 8) {
                log.append(context.getString(StringResourceIds.free_song_limit_reached));
                log.append("\n");
                return false;
            }
        }

        callback.showFileProgress(name, songCount);

        if (type == 1) {
            importPdfFile(f);
        } else if (imgFile) {
            // Images are only queued here. They become a song when a dissimilar file arrives or
            // when flushPending is called at the end.
            pending.hasPending = true;
            pending.files.add(f);
        } else if (type == 2 || type == 3) {
            importTextFile(f, type);
        } else if (type == 6) {
            importAudioSafely(f);
        } else if (type == 7) {
            log.append(context.getString(StringResourceIds.converting_freehand, name));
            log.append("\n");
            // A type 7 file lists other files, and all of them are imported together as one batch
            // and so become a single song.
            ArrayList<String> files = FileListReader.readFileList(f.getAbsolutePath());
            if (files == null || files.size() == 0) {
                log.append(context.getString(StringResourceIds.file_import_failed, name));
                log.append("\n");
                failedNames.add(name);
                failCount++;
            } else {
                ArrayList<File> fl = new ArrayList<>();
                for (String fName : files)
                    fl.add(new File(fName));

                importFiles(fl, false);

                if (AppSettings.isUnlocked() && library.database.songs.size() >= 8) {
                    log.append(context.getString(StringResourceIds.free_song_limit_reached));
                    log.append("\n");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Opens a PDF, falling back to loadDocument when openPath returns null, and imports it as a
     * one-file batch of type 1. An error of -1 from loadDocument is logged as a password error;
     * any other failure, including native library errors, ends in the generic failure log at the
     * end.
     */
    private void importPdfFile(File f) {
        Context context = contextRef.get();
        if (context == null)
            return;

        String name = f.getName();
        try {
            String pdfPath = f.getAbsolutePath();
            PdfDocumentHandle pdf = PdfDocumentHandle.openPath(pdfPath);
            int error = 0;
            if (pdf == null) {
                pdf = new PdfDocumentHandle();
                error = PdfDocumentHandle.loadDocument(contextRef.get(), pdf, pdfPath, "", false);
            }
            if (pdf.isOpen()) {
                int numPages = pdf.getPageCount();
                // Hands the opened document to the library matching the render mode, keyed by its
                // path.
                if (AppSettings.usesQualityRender())
                    PdfRenderLibrary.setOpenDocument(pdfPath, pdf.getRenderDocument());
                else
                    PdfLibrary.setOpenDocument(pdfPath, pdf.getDocument());

                ArrayList<File> fl = new ArrayList<>();
                fl.add(f);

                // The page count read here becomes the page range "1-n" of the entry that
                // importFileBatch creates.
                importFileBatch(fl, numPages, 1);
                return;
            }
            if (error == -1) {
                log.append(context.getString(StringResourceIds.import_password_error, name));
                log.append("\n");
                failedNames.add(name);
                failCount++;
                return;
            }
            log.append(context.getString(StringResourceIds.fail_open_pdf, name));
            log.append("\n");
        } catch (Exception exc) {
        } catch (ExceptionInInitializerError err) {
        } catch (UnsatisfiedLinkError le) {
        }

        log.append(context.getString(StringResourceIds.file_import_failed, name));
        log.append("\n");
        failedNames.add(name);
        failCount++;
    }

    public StringBuilder getLog() {
        return log;
    }

    /**
     * A path counts as cached if it starts with the cache root or contains the package cache
     * fragment anywhere.
     */
    protected boolean isInCache(String path) {
        return path.startsWith(cacheRoot) || path.contains(cacheMarker);
    }

    /**
     * Shows the file conflict dialog. FileConflictAnswer gets this importer as both owner and
     * lock, so its notifyAll wakes the worker waiting in resolveTargetPath.
     */
    protected void askNameConflict(File source, File target, ArrayList<Song> songsWithFile) {
        Context context = contextRef.get();
        if (context == null)
            return;
        new FileConflictDialog(context, context.getString(StringResourceIds.file_name_conflict_title, target.getName()),
                askOnConflict && songsWithFile.size() > 0 && Entry.getFileType(source.getName()) != 6,
                new FileConflictAnswer(this, this, source, target, songsWithFile)).show();
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public void setOverwriteAll(boolean overwriteAll) {
        this.overwriteAll = overwriteAll;
    }

    /**
     * Must be called after the last importFile call, otherwise images still queued in the batch
     * are never imported.
     */
    public void flushPending(PendingFiles pending) {
        if (pending.hasPending) {
            pending.hasPending = false;
            importFiles(pending.files, false);
        }
    }

    /**
     * Reads the layout record in argument order: a flag, two ints, a flag and two ints, each flag
     * being one byte where any positive value means true.
     */
    protected void readSongSettings(DataInputStream dataIn, Song song) throws IOException {
        PageLayout layout = new PageLayout(-1, dataIn.read() > 0, dataIn.readInt(), dataIn.readInt(),
                dataIn.read() > 0, dataIn.readInt(), dataIn.readInt());
        song.layoutSettings = layout;
    }

    /**
     * Reads child elements of one Song element until its closing tag and appends one song to
     * songs. A library song is looked up by song id first and then by title, preferring one with
     * an entry of the same file name and type, otherwise the first candidate. Without any match, a
     * locked placeholder song with a type 5 entry is created.
     */
    boolean parseSetlistSong(XmlPullParser xmlParser, ArrayList<Song> songs) throws Exception {
        String title = null;
        String fileName = null;
        int fileType = -1;
        int songId = 0;
        int event = xmlParser.getEventType();
        do {
            if (callback.isCancelled())
                return false;
            if (event == XmlPullParser.START_TAG) {
                String name = xmlParser.getName();
                event = xmlParser.next();
                // a non-text event is examined again without advancing the parser
                if (event != XmlPullParser.TEXT)
                    continue;
                // The tag name is first mapped to a small index, and the text is then read once
                // into the matching local.
                int id = -1;
                switch (name) {
                    case "Title":
                        id = 0;
                        break;
                    case "SongId":
                        id = 1;
                        break;
                    case "FileName":
                        id = 2;
                        break;
                    case "FileType":
                        id = 3;
                        break;
                }
                switch (id) {
                    case 0:
                        title = xmlParser.getText();
                        break;
                    case 1:
                        songId = AppUtils.parseIntOrDefault(xmlParser.getText(), 0);
                        break;
                    case 2:
                        fileName = xmlParser.getText();
                        break;
                    case 3:
                        // An unparsable file type keeps its previous value, which is -1 unless an
                        // earlier FileType tag was read.
                        fileType = AppUtils.parseIntOrDefault(xmlParser.getText(), fileType);
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && xmlParser.getName().equals("Song")) {
                // Type 5 entries have no file, so their file name is forced to empty and that
                // still passes the check below.
                if (fileType == 5)
                    fileName = "";
                // A title, a file name and a known type are all required; otherwise false is
                // returned and no song is added for this element.
                if (title != null && title.length() > 0 && fileName != null && (fileName.length() > 0 || fileType == 5) && fileType != -1) {
                    ArrayList<Song> matches = new ArrayList<>();

                    // first try the Song ID
                    if (songId > 0) {
                        ArrayList<Song> idMatches = library.database.getSongsByIdInCollection(songId);

                        // check file name matches
                        for (Song s : idMatches) {
                            for (Entry e : s.songs) {
                                if (e.getFileName().equals(fileName) && fileType == e.getFileType()) {
                                    matches.add(s);
                                    break;
                                }
                            }
                        }

                        // When no candidate with this id has a matching file, the first candidate
                        // with the id is used, before any title search is tried.
                        if (matches.size() == 0 && idMatches.size() > 0)
                            matches.add(idMatches.get(0));
                    }

                    // now try title
                    if (matches.size() == 0) {
                        ArrayList<Song> titleMatches = library.database.findSongsByTitle(title);

                        // check file name matches
                        for (Song s : titleMatches) {
                            for (Entry e : s.songs) {
                                if (e.getFileName().equals(fileName) && fileType == e.getFileType()) {
                                    matches.add(s);
                                    break;
                                }
                            }
                        }

                        // add first match only
                        if (matches.size() == 0 && titleMatches.size() > 0)
                            matches.add(titleMatches.get(0));
                    }

                    if (matches.size() > 0) {
                        songs.add(matches.get(0));
                        return true;
                    }

                    // No library song matched, so a placeholder keeps the setlist position. It is
                    // locked and holds a single one-page type 5 entry.
                    log.append(contextRef.get().getString(StringResourceIds.song_no_match_found, title));
                    log.append("\n");

                    Song song = new Song();
                    song.title = title;
                    PdfHandle pdf = new PdfHandle("", -1, 5, "1-1", 0, 0);
                    song.addSong(pdf, false);
                    song.locked = true;
                    // copySong supplies the stored song. A null result adds nothing, but true is
                    // still returned.
                    song = library.database.copySong(song);

                    if (song != null)
                        songs.add(song);
                    return true;
                }
                return false;
            }
            event = xmlParser.next();
        } while (event != XmlPullParser.END_DOCUMENT);

        return false;
    }

    /**
     * Scans forward for a 4-byte big-endian marker and leaves the stream right after it. For
     * example, if bytes 1-4 do not match but bytes 2-5 do, one extra byte is read and true is
     * returned. Any bytes in front of the marker are discarded, and the end of the stream gives
     * false.
     */
    protected boolean seekMarker(DataInputStream dataIn, int marker) {
        try {
            dataIn.readFully(header, 0, 4);
        } catch (Exception ex) {
            return false;
        }
        while (true) {
            int val = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) |
                    ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            if (val == marker)
                break;
            else {
                // Shifts the window by one byte so the marker is found at any byte offset, not
                // just at multiples of four.
                header[0] = header[1];
                header[1] = header[2];
                header[2] = header[3];
                try {
                    header[3] = dataIn.readByte();
                } catch (Exception ex) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Imports one audio file as its own song. The song title comes from the track title when there
     * is one, otherwise from resolveBaseName on the file name. Opening, casting the stream or
     * reading metadata can fail, and any exception is recorded as a failed import of this file.
     */
    @TargetApi(10)
    public void importAudioFile(File f) {
        Context context = contextRef.get();
        if (context == null)
            return;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        InputStream fileIn = null;
        try {
            String fileName = f.getAbsolutePath();
            fileIn = SafFileUtils.openInputStreamByPath(contextRef.get(), fileName);
            // MediaMetadataRetriever reads from the file descriptor, so the stream opened for this
            // path must be a FileInputStream.
            mmr.setDataSource(((FileInputStream) fileIn).getFD());
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = 0;
            if (dur != null)
                duration = Integer.parseInt(dur);
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null)
                title = "";
            if (artist == null)
                artist = "";

            String songTitle;
            if (title.length() == 0)
                songTitle = resolveBaseName(FileUtils.getFileName(fileName));
            else
                songTitle = title;

            String parentPath = FileUtils.getParentPath(fileName);
            // A parent directory named cache is also treated as temporary, so that such files are
            // copied into storage.
            boolean isInCache = isInCache(fileName) || parentPath.endsWith("/cache");
            String targetFilePath = resolveTargetPath(songTitle, fileName, isInCache, true, false);

            // The file goes in as order 1 starting at 0, and the metadata duration fills both
            // duration arguments.
            addSongFromFile(songTitle, title, fileName, targetFilePath, 1, 0,
                    duration, duration, artist, 0, 1.0f);
        } catch (Exception ex) {
            log.append(context.getString(StringResourceIds.file_import_failed, f.getName()));
            log.append("\n");
            failedNames.add(f.getName());
            failCount++;
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces an existing file with source and reloads the songs that use it. The old file is
     * first moved to a "_tmp" name, then the new content is copied over the target. Each song's
     * entry is pointed at the temporary file before reloadPages gets the target path, so the
     * reload has both the old and the new location. The temporary file is deleted afterwards.
     */
    protected void updateSongFile(File source, File target, ArrayList<Song> songsWithFile) {
        updatedSongs.clear();
        Context context = contextRef.get();
        if (context == null)
            return;
        try {
            if (songsWithFile.size() == 0)
                return;

            PdfHandle target_pdf = null;
            String targetName = target.getName();
            String targetPath = target.getAbsolutePath();
            File tempFile = new File(FileUtils.insertBeforeExtension(targetPath, "_tmp"));
            // A leftover temporary file from an earlier run is removed first, so that the move
            // below can take its name.
            if (tempFile.exists())
                tempFile.delete();

            // If the move fails, the target is left untouched and the songs are not reloaded.
            if (!DocumentIo.moveFile(target, tempFile)) {
                log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                log.append("\n");
                failedNames.add(targetName);
                failCount++;
                return;
            }

            try {
                if (SafFileUtils.isSafFile(target)) {
                    if (!SafFileUtils.copyFile(contextRef.get(), source, target)) {
                        log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                        log.append("\n");
                        failedNames.add(targetName);
                        failCount++;
                    }
                } else
                    FileUtils.copyFileReplacing(source.getAbsolutePath(), target.getAbsolutePath());
            } catch (IOException e) {
                log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                log.append("\n");
                failedNames.add(targetName);
                failCount++;
                return;
            }

            DocumentIo.PageOptions options = new DocumentIo.PageOptions();
            options.useThumbnails = copyFiles;
            for (Song song : songsWithFile) {
                // Locked songs are not loaded from the database here; they are used as they are.
                if (!song.locked)
                    library.database.loadSongData(song);

                options.name = "";
                for (PdfHandle pdf : song.songs) {
                    if (pdf.getFilePath().equalsIgnoreCase(target.getAbsolutePath())) {
                        target_pdf = pdf;
                        break;
                    }
                }

                if (target_pdf != null) {
                    target_pdf.setFilePath(tempFile.getAbsolutePath());
                    options.name = target_pdf.getPath();
                    DocumentIo.reloadPages(handler, context, library, song, target_pdf, targetPath, options, false, library.layoutEngine, null);
                    log.append(context.getString(StringResourceIds.updated_song_successfully, song.title, targetName));
                    log.append("\n");
                }
            }

            SafFileUtils.deleteFile(tempFile);
            // Recorded so that importFileBatch can attach matching audio to these songs when the
            // file was merged as a duplicate.
            updatedSongs.addAll(songsWithFile);

            if (callback != null) {
                SongMetadata meta = callback.getMetadata();
                // When the caller supplied metadata for the import, its groups are merged into
                // every updated song. The song's own groups are unioned with the import metadata
                // before the fields are written back.
                if (meta != null && !meta.isEmpty()) {

                    for (Song song : songsWithFile) {
                        SongMetadata songMeta = new SongMetadata(song);

                        AppUtils.addAllUnique(meta.keys, songMeta.keys);
                        AppUtils.addAllUnique(meta.books, songMeta.books);
                        AppUtils.addAllUnique(meta.artists, songMeta.artists);
                        AppUtils.addAllUnique(meta.signatures, songMeta.signatures);
                        AppUtils.addAllUnique(meta.genres, songMeta.genres);
                        AppUtils.addAllUnique(meta.composers, songMeta.composers);
                        AppUtils.addAllUnique(meta.customGroups, songMeta.customGroups);
                        AppUtils.addAllUnique(meta.years, songMeta.years);
                        AppUtils.addAllUnique(meta.sourceTypes, songMeta.sourceTypes);
                        AppUtils.addAllUnique(meta.collections, songMeta.collections);
                        AppUtils.addAllUnique(meta.setlists, songMeta.setlists);

                        library.database.updateSongFields(song, song, songMeta.books, songMeta.artists,
                                songMeta.genres, songMeta.composers, songMeta.customGroups,
                                songMeta.keys, songMeta.signatures, songMeta.sourceTypes, songMeta.years,
                                songMeta.collections, false);

                        for (Setlist setlist : songMeta.setlists)
                            library.database.addAttachmentTo((SongList) setlist, song);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a packaged file. It checks the signature, finds the version marker, reads the version
     * and the section flags, and then imports either setlists, when the item type is 2, or plain
     * songs. Any other outcome logs an error and returns false.
     */
    public boolean importMsfFile(String path, SongMetadata meta) {
        Context context = contextRef.get();
        if (context == null)
            return false;
        InputStream fis = null;
        DataInputStream dataIn = null;
        try {
            // Payload keys are only meaningful within one package, so the map starts empty for
            // each file.
            pathByKey = new HashMap<>();
            fis = SafFileUtils.openInputStreamByPath(contextRef.get(), path);
            dataIn = new DataInputStream(fis);
            // Earlier setlist and song answers are cleared, so that no previous file's choice
            // overwrites songs in this one.
            setlistChoice = -1;
            songChoice = -1;

            totalFiles++;

            if (setlistLabel == null) {
                songLabel = context.getString(StringResourceIds.extracting_song);
                setlistLabel = context.getString(StringResourceIds.extracting_setlist);
                songInSetlistLabel = context.getString(StringResourceIds.extracting_song_from_setlist);
            }

            // The first int must equal this fixed signature. Any other value rejects the file
            // before any marker is searched.
            if (dataIn.readInt() != -15755212) {
                log.append(context.getString(StringResourceIds.msf_not_valid, path));
                log.append("\n");
                failCount++;
                return false;
            }
            if (!seekMarker(dataIn, -65535)) {
                log.append(context.getString(StringResourceIds.msf_import_error, path));
                log.append("\n");
                failCount++;
                return false;
            }
            fileVersion = dataIn.readInt();
            // Version 5 and later state explicitly which optional sections are present; older
            // files are read as having all of them.
            if (fileVersion >= 5) {
                hasSongExtras = dataIn.read() > 0;
                hasSetlistExtras = dataIn.read() > 0;
                hasTextItems = dataIn.read() > 0;
                hasLayout = dataIn.read() > 0;
            } else {
                hasSongExtras = true;
                hasSetlistExtras = true;
                hasTextItems = true;
                hasLayout = true;
            }

            // A negative version, or a missing section marker, falls through to the generic import
            // error below.
            if (fileVersion >= 0 && seekMarker(dataIn, -65383)) {
                // Files newer than version 15 are rejected, because their layout may contain
                // fields that this reader would misread.
                if (fileVersion > 15) {
                    log.append(context.getString(StringResourceIds.msf_version_mismatch));
                    log.append("\n");
                    failCount++;
                    return false;
                }
                if (!seekMarker(dataIn, -65280)) {
                    log.append(context.getString(StringResourceIds.msf_import_error, path));
                    log.append("\n");
                    failCount++;
                    return false;
                }
                // check if it's a setlist or song file
                int itemType = dataIn.readInt();
                int itemCount = dataIn.readInt();
                // Item type 2 means setlists; any other value is read as that many plain songs,
                // with meta collecting their groups.
                if (itemType == 2)
                    return importSetlists(dataIn, itemCount, path);
                return importSongEntries(dataIn, itemCount, path, meta, null);
            }

            log.append(context.getString(StringResourceIds.msf_import_error, path));
            log.append("\n");
            failCount++;
        } catch (Exception ex) {
            // An exception anywhere in the file, including truncated data, is recorded once as a
            // failed import of the whole file.
            log.append(context.getString(StringResourceIds.file_import_failed, new File(path).getName()));
            log.append("\n");
            failedNames.add(new File(path).getName());
            failCount++;
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception ex) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }

        return false;
    }

    /**
     * StreamConflictAnswer receives the open stream and the payload size, so that the answer can
     * write or rename the file from the same stream position.
     */
    protected void askStreamConflict(String title, File dest, ArrayList<Song> ambiguousFiles, boolean isAudio, long size, DataInputStream dataIn) {
        Context context = contextRef.get();
        if (context == null)
            return;
        new FileConflictDialog(context, context.getString(StringResourceIds.file_name_conflict_title, dest.getName()),
                askOnConflict && ambiguousFiles.size() > 0,
                new StreamConflictAnswer(this, title, dest, ambiguousFiles, isAudio, size, dataIn, this)).show();
    }

    public int getFailCount() {
        return failCount;
    }

    public void setConvertOnly(boolean convertOnly) {
        this.convertOnly = convertOnly;
    }

    /**
     * Reads setlistCount setlist records. Each one holds a name, a song count, optional per-song
     * note entries and then its songs, which importSongEntries imports straight into the setlist
     * before it is saved. A missing marker, a save failure or a cancel stops the whole import with
     * false.
     */
    protected boolean importSetlists(DataInputStream dataIn, int setlistCount, String path) throws IOException {
        Context context = contextRef.get();
        if (context == null)
            return false;
        for (int i = 0; i < setlistCount; ++i) {
            if (!seekMarker(dataIn, -65279)) {
                failCount++;
                return false;
            } else {
                String name = dataIn.readUTF();
                int songCount = dataIn.readInt();

                if (callback != null)
                    callback.showMessage(String.format(setlistLabel, name));

                // Choices are per setlist, so an update answer for one setlist does not carry over
                // to the next.
                setlistChoice = -1;
                setlistOk = true;
                Setlist setlist = new Setlist(name);
                Setlist ex = library.database.findSetlistByName(name);
                if (ex != null) {
                    showSetlistMatchDialog(setlist.name);
                    if (callback.isCancelled())
                        return false;
                    else if (setlistChoice == 0) { // overwrite
                        setlistOk = false;
                        setlist.id = ex.id;
                    }
                }

                log.append(context.getString(StringResourceIds.msf_import_setlist, setlist.name, songCount));
                log.append("\n");

                // Twelve bytes after the setlist header are not used by this reader and are
                // stepped over.
                dataIn.skipBytes(12);

                List<SetlistSongEntry> tempNotes = new ArrayList<>();
                if (fileVersion >= 4) {
                    if (!seekMarker(dataIn, -65278)) {
                        failCount++;
                        return false;
                    }

                    // One entry per song slot. A zero flag byte marks a slot without notes, and a
                    // null keeps the list aligned with the setlist's song positions.
                    for (int songIndex = 0; songIndex < songCount; ++songIndex) {
                        int isEntryOk = dataIn.read();
                        if (isEntryOk > 0) {
                            int loadIndex = -1;
                            if (fileVersion >= 15)
                                loadIndex = dataIn.readInt();
                            String notes = dataIn.readUTF();
                            boolean nightMode = dataIn.read() > 0;
                            int layout = dataIn.readInt();

                            int textSize = ScoreSettings.songNotesTextSize;
                            // Alignment is never read from the stream; it always comes from the
                            // current settings.
                            int textAlignment = ScoreSettings.songNotesTextAlignment;
                            // The text size field exists from version 6; older entries use the
                            // current settings default.
                            if (fileVersion >= 6)
                                textSize = dataIn.readInt();
                            tempNotes.add(new SetlistSongEntry(-1, loadIndex, -1, notes, nightMode, layout, textSize, textAlignment));
                        } else
                            tempNotes.add(null);
                    }

                    if (!seekMarker(dataIn, -65277)) {
                        failCount++;
                        return false;
                    }
                }

                // Songs are added to this setlist as they are saved, with a fresh metadata object
                // so that setlist songs do not mix into the caller's metadata.
                if (!importSongEntries(dataIn, songCount, path, new SongMetadata(), setlist)) {
                    if (!callback.isCancelled()) {
                        log.append(context.getString(StringResourceIds.msf_import_error, path));
                        log.append("\n");
                    }
                    failCount++;
                    return false;
                } else if (callback.isCancelled())
                    return false;

                boolean sOk = true;
                // When updating, the existing setlist is saved first; after that the new object,
                // which shares its id, is saved with plain saveSetlist. A new setlist is saved
                // together with its songs.
                if (!setlistOk)
                    sOk = library.database.saveSetlist(ex);
                if (!sOk) {
                    log.append(context.getString(StringResourceIds.msf_import_setlist_failed, setlist.name));
                    log.append("\n");
                    failCount++;
                    return false;
                } else {
                    sOk = setlistOk ? library.database.saveSetlistWithSongs(setlist) : library.database.saveSetlist(setlist);
                    if (!sOk) {
                        log.append(context.getString(StringResourceIds.msf_import_setlist_failed, setlist.name));
                        log.append("\n");
                        failCount++;
                        return false;
                    }
                }

                // Notes are written after the setlist is saved, so the songs have their ids. All
                // upserts run in one transaction.
                if (fileVersion >= 4 && tempNotes.size() > 0) {
                    library.database.beginTransaction();
                    setlist.songStyles = new SparseArray<>();
                    int sz = tempNotes.size();
                    for (int noteIndex = 0; noteIndex < sz; ++noteIndex) {
                        SetlistSongEntry entry = tempNotes.get(noteIndex);
                        // entry can be null if it doesn't have non-default text or colors
                        if (entry != null) {
                            // Files before version 15 carry no load index, so the note is tied to
                            // the song at the same position in the setlist.
                            if (entry.songId < 0 || fileVersion < 15)
                                entry.songId = setlist.songs.get(noteIndex).index;
                            setlist.songStyles.put(entry.songId, entry);
                            library.database.upsertSetlistNote(setlist, entry);
                        }
                    }

                    library.database.endTransaction(true);
                }

                // Each setlist record ends with this marker, and reaching it positions the stream
                // at the next setlist.
                if (!seekMarker(dataIn, -65255)) {
                    failCount++;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Appends the non-empty parts of a comma-separated string. For example, "Rock,,Pop" gives
     * "Rock" and "Pop", and an empty string adds nothing.
     */
    protected void splitCsvInto(String csvString, ArrayList<String> a) {
        String keys[] = csvString.split(",");
        for (String k : keys) {
            if (k.length() > 0)
                a.add(k);
        }
    }

    /**
     * Reads a count followed by that many UTF strings; this is the list format used from version 8
     * on.
     */
    protected void readStringList(DataInputStream dataIn, ArrayList<String> list) throws IOException {
        int count = dataIn.readInt();
        for (int lI = 0; lI < count; ++lI)
            list.add(dataIn.readUTF());
    }

    /**
     * Reads songCount song records and saves each one, either as a new song or over an existing
     * song that the user chose to replace. The group names found in each record are created or
     * looked up and merged into meta. When setlist is given, every saved song is appended to it in
     * file order.
     */
    protected boolean importSongEntries(DataInputStream dataIn,
                                        int songCount, String path, SongMetadata meta, Setlist setlist) throws IOException {
        Context context = contextRef.get();
        if (context == null)
            return false;
        for (int i = 0; i < songCount; ++i) {
            // The free song limit is checked before each song, so a large package stops partway
            // with the songs saved so far.
            if (AppSettings.isUnlocked() && library.database.songs.size() >= 8) {
                log.append(context.getString(StringResourceIds.free_song_limit_reached));
                log.append("\n");
                failCount++;
                return false;
            }
            if (!seekMarker(dataIn, -65248)) {
                log.append(context.getString(StringResourceIds.msf_import_error, path));
                log.append("\n");
                failCount++;
                return false;
            } else {
                ArrayList<String> books = new ArrayList<>();
                ArrayList<String> artists = new ArrayList<>();
                ArrayList<String> genres = new ArrayList<>();
                ArrayList<String> musicSources = new ArrayList<>();
                ArrayList<String> customGroups = new ArrayList<>();
                ArrayList<String> composers = new ArrayList<>();
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                ArrayList<String> years = new ArrayList<>();
                ArrayList<String> collections = new ArrayList<>();
                currentSong = null;
                // A remembered answer is kept only while skipSongPrompt is set; otherwise each
                // song asks again.
                if (!skipSongPrompt)
                    songChoice = -1;
                newSong = true;
                Song song = new Song();
                song.title = dataIn.readUTF();

                if (callback != null) {
                    if (setlist != null)
                        callback.showMessage(String.format(songInSetlistLabel, song.title, setlist.name));
                    else
                        callback.showMessage(String.format(songLabel, song.title));
                }

                Song ex = null;
                int songId = 0;
                // Song ids were added in version 12. A positive id is looked up before the title,
                // so that renamed songs can still be matched.
                if (fileVersion >= 12)
                    songId = dataIn.readInt();
                if (songId > 0) {
                    ArrayList<Song> songs = library.database.getSongsByIdInCollection(songId);
                    if (songs.size() > 0)
                        ex = songs.get(0);
                }

                if (ex == null)
                    ex = library.database.findSongByTitle(song.title);
                if (ex != null) {
                    if (setlistChoice == 0) //overwrite songs in setlist
                        songChoice = 0;
                    else if (!skipSongPrompt) {
                        promptSelection(ex.title);
                        if (callback.isCancelled())
                            return false;
                    }

                    // Overwriting reuses the existing song's index and makes resolveCopyPath treat
                    // its files as its own. Any other choice imports a new song with the same
                    // title.
                    if (songChoice == 0) {
                        newSong = false;
                        song.index = ex.index;
                        currentSong = ex;
                    }
                }

                if (callback.isCancelled())
                    return false;

                // All these fields exist only when the header said song extras are present.
                // Versions before 8 store each group as one comma-separated string, and later
                // versions store count-prefixed lists.
                if (hasSongExtras) {
                    song.genre = dataIn.readUTF();
                    if (fileVersion < 8) {
                        splitCsvInto(dataIn.readUTF(), books);
                        splitCsvInto(dataIn.readUTF(), artists);
                        splitCsvInto(dataIn.readUTF(), genres);
                        splitCsvInto(dataIn.readUTF(), musicSources);
                    } else {
                        readStringList(dataIn, books);
                        readStringList(dataIn, artists);
                        readStringList(dataIn, genres);
                        readStringList(dataIn, musicSources);
                    }
                    song.subtitle = dataIn.readUTF();
                    song.filePath = dataIn.readUTF();
                    song.titleSort = dataIn.readUTF();

                    if (fileVersion < 8) {
                        splitCsvInto(dataIn.readUTF(), customGroups);
                        splitCsvInto(dataIn.readUTF(), composers);
                    } else {
                        readStringList(dataIn, customGroups);
                        readStringList(dataIn, composers);
                    }

                    song.year = dataIn.readInt();
                    if (fileVersion < 8) {
                        splitCsvInto(dataIn.readUTF(), keys);
                        splitCsvInto(dataIn.readUTF(), signatures);
                        splitCsvInto(dataIn.readUTF(), years);
                    } else {
                        readStringList(dataIn, keys);
                        readStringList(dataIn, signatures);
                        readStringList(dataIn, years);
                    }

                    song.sortKey = dataIn.readInt();
                    song.pageCount = dataIn.readInt();

                    // read tag IDs
                    int count = dataIn.readInt();
                    for (int tI = 0; tI < count; ++tI)
                        song.tempos.add(dataIn.readInt());

                    // Collections were added in version 9.
                    if (fileVersion >= 9) {
                        readStringList(dataIn, collections);
                    }
                }

                // The page total is read whatever the section flags say.
                song.totalPages = dataIn.readInt();

                ListFilter filter = null;
                if (hasSongExtras) {
                    song.viewMode = dataIn.readInt();
                    song.zoomLevel = dataIn.readFloat();
                    song.fitToWidth = dataIn.read() > 0;
                    song.columnCount = dataIn.readInt();
                    song.dirty = dataIn.read() > 0;

                    boolean hasFilter = dataIn.read() > 0;

                    if (hasFilter) {
                        filter = new ListFilter();
                        filter.name = dataIn.readUTF();
                        // Filter flags and sort mode exist from version 4, and the value range
                        // from version 6. Older files leave the ListFilter defaults.
                        if (fileVersion >= 4) {
                            filter.enabled = dataIn.read() > 0;
                            filter.sortMode = dataIn.readInt();
                        }
                        if (fileVersion >= 6) {
                            filter.minValue = dataIn.readInt();
                            filter.maxValue = dataIn.readInt();
                        }
                    }

                    // skip the rest
                    dataIn.skipBytes(32);
                }

                // read pages
                int numPages = dataIn.readInt();
                int marker;
                // Each page record starts with its own marker; a missing one aborts the song with
                // an import error.
                for (int pageIndex = 0; pageIndex < numPages; ++pageIndex) {
                    if (callback.isCancelled())
                        return false;
                    if (!seekMarker(dataIn, -65247)) {
                        log.append(context.getString(StringResourceIds.msf_import_error, path));
                        log.append("\n");
                        failCount++;
                        return false;
                    }
                    int pageNumber = dataIn.readInt();
                    int dur = dataIn.readInt();
                    PageSettings settings = new PageSettings(pageNumber, dur);
                    settings.annotations = new AnnotationLayers();
                    // Per-page transform fields exist only with song extras; otherwise the
                    // PageSettings defaults stay.
                    if (hasSongExtras) {
                        settings.zoomX = dataIn.readFloat();
                        settings.offsetX = dataIn.readFloat();
                        settings.offsetY = dataIn.readFloat();
                        settings.zoomY = dataIn.readFloat();
                        settings.fineOffsetX = dataIn.readFloat();
                        settings.fineOffsetY = dataIn.readFloat();
                        settings.rotation = dataIn.readInt();
                        settings.lineIndex = dataIn.readInt();
                        settings.lineCount = dataIn.readInt();
                        settings.pageOffset = dataIn.readInt();
                    }

                    // read page notations until the page footer
                    while (true) {
                        // Sub-records are recognised by reading whole ints. An int that matches
                        // none of the known markers is dropped, and reading goes on four bytes
                        // later until the page end marker appears.
                        marker = dataIn.readInt();
                        if (marker == -65246) {
                            // The text is read before the byte because Java evaluates arguments
                            // from left to right.
                            settings.listEntry = new ListEntry(-1, dataIn.readUTF(), settings.x, dataIn.readByte(), song);
                            if (!seekMarker(dataIn, -65245)) {
                                log.append(context.getString(StringResourceIds.msf_import_error, path));
                                log.append("\n");
                                failCount++;
                                return false;
                            }
                        } else if (marker == -65244) {
                            settings.crop = new Rect(dataIn.readInt(), dataIn.readInt(),
                                    dataIn.readInt(), dataIn.readInt());
                            if (!seekMarker(dataIn, -65243)) {
                                log.append(context.getString(StringResourceIds.msf_import_error, path));
                                log.append("\n");
                                failCount++;
                                return false;
                            }
                        } else if (marker == -65242) {
                            try {
                                // A malformed annotation is only printed. The closing marker
                                // search below resynchronises the stream, so one bad annotation
                                // does not abort the song.
                                readAnnotation(dataIn, settings);
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }
                            if (!seekMarker(dataIn, -65227)) {
                                log.append(context.getString(StringResourceIds.msf_import_error, path));
                                log.append("\n");
                                failCount++;
                                return false;
                            }
                        }

                        if (marker == -65223)
                            break;
                    }

                    song.pages.add(settings);
                }

                // read song sections until the song footer
                while (true) {
                    if (callback.isCancelled())
                        return false;
                    // The same int-by-int scan as for pages: known section markers dispatch to
                    // their reader, each section must end with its own closing marker, and -63079
                    // ends the song.
                    marker = dataIn.readInt();
                    if (marker == -65216) {
                        readAudioEntries(dataIn, song);
                        if (callback.isCancelled())
                            return false;
                        else if (!seekMarker(dataIn, -65212)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65211) {
                        readShapes(dataIn, song);
                        if (!seekMarker(dataIn, -65209)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65192) {
                        readTextItems(dataIn, song);
                        if (!seekMarker(dataIn, -65183)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65208) {
                        song.links.add(readNestedFilter(dataIn));
                        if (!seekMarker(dataIn, -65197)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65196) {
                        readPageSettings(dataIn, song);
                        if (!seekMarker(dataIn, -65193)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65168) {
                        readLayoutSettings(dataIn, song);
                        if (!seekMarker(dataIn, -65159)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -65136) {
                        readSongSettings(dataIn, song);
                        if (!seekMarker(dataIn, -65127)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    } else if (marker == -63079)
                        break;
                    else if (marker == -64255) {
                        // File records can open dialogs and copy large payloads, so cancellation
                        // is checked again right after each one.
                        readSongFiles(dataIn, song);
                        if (callback.isCancelled())
                            return false;
                        if (!seekMarker(dataIn, -64215)) {
                            log.append(context.getString(StringResourceIds.msf_import_error, path));
                            log.append("\n");
                            failCount++;
                            return false;
                        }
                    }
                }

                if (callback.isCancelled())
                    return true;

                // A song whose files were all skipped has nothing to show, so it is dropped
                // without a log line.
                if (song.songs.size() == 0)
                    continue;
                else {
                    int sz = song.songs.size();
                    int start = 0;
                    int end;
                    // Pages are handed out to files in order by each file's page count. For files
                    // with 3 and 2 pages, pages 0-2 go to file 0 with sortIndex 0 and pages 3-4 go
                    // to file 1 with sortIndex 1.
                    for (int fileIndex = 0; fileIndex < sz; ++fileIndex) {
                        PdfHandle pdf = song.songs.get(fileIndex);
                        int count = pdf.getPageCount();
                        end = start + count;
                        for (int pageIndex = start; pageIndex < end; ++pageIndex) {
                            PageSettings settings = song.pages.get(pageIndex);
                            settings.pdf = pdf;
                            settings.sortIndex = fileIndex;
                        }
                        start = end;
                    }

                    // Each group name is looked up and created when missing. A failure is logged
                    // but does not stop the song; only groups that were found or created are
                    // linked and merged into meta.
                    ArrayList<Book> bookList = new ArrayList<>();
                    for (String name : books) {
                        Book book;
                        SongList ex_3 = library.database.findItemByName(Book.schema, name, library.database.booksById);
                        if (ex_3 != null)
                            book = (Book) ex_3;
                        else
                            book = library.database.addBook(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            bookList.add(book);
                    }
                    AppUtils.addAllUnique(meta.books, bookList);

                    ArrayList<Artist> artistList = new ArrayList<>();
                    for (String name : artists) {
                        Artist book;
                        SongList ex_3 = library.database.findItemByName(Artist.schema, name, library.database.artistsById);
                        if (ex_3 != null)
                            book = (Artist) ex_3;
                        else
                            book = library.database.addArtist(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            artistList.add(book);
                    }
                    AppUtils.addAllUnique(meta.artists, artistList);

                    ArrayList<Genre> genreList = new ArrayList<>();
                    for (String name : genres) {
                        Genre book;
                        SongList ex_3 = library.database.findItemByName(Genre.schema, name, library.database.genresById);
                        if (ex_3 != null)
                            book = (Genre) ex_3;
                        else
                            book = library.database.addGenre(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            genreList.add(book);
                    }
                    AppUtils.addAllUnique(meta.genres, genreList);

                    ArrayList<SourceList> sources = new ArrayList<>();
                    for (String name : musicSources) {
                        SourceList book;
                        SongList ex_3 = library.database.findItemByName(SourceList.typeInfo, name, library.database.sourceTypesById);
                        if (ex_3 != null)
                            book = (SourceList) ex_3;
                        else
                            book = library.database.addSourceType(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            sources.add(book);
                    }
                    AppUtils.addAllUnique(meta.sourceTypes, sources);

                    ArrayList<CustomGroup> groups = new ArrayList<>();
                    for (String name : customGroups) {
                        CustomGroup book;
                        SongList ex_3 = library.database.findItemByName(CustomGroup.schema, name, library.database.customGroupsById);
                        if (ex_3 != null)
                            book = (CustomGroup) ex_3;
                        else
                            book = library.database.addCustomGroup(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            groups.add(book);
                    }
                    AppUtils.addAllUnique(meta.customGroups, groups);

                    ArrayList<Composer> composList = new ArrayList<>();
                    for (String name : composers) {
                        Composer book;
                        SongList ex_3 = library.database.findItemByName(Composer.schema, name, library.database.composersById);
                        if (ex_3 != null)
                            book = (Composer) ex_3;
                        else
                            book = library.database.addComposer(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            composList.add(book);
                    }
                    AppUtils.addAllUnique(meta.composers, composList);

                    ArrayList<Key> kList = new ArrayList<>();
                    for (String name : keys) {
                        Key book;
                        SongList ex_3 = library.database.findItemByName(Key.columns, name, library.database.keysById);
                        if (ex_3 != null)
                            book = (Key) ex_3;
                        else
                            book = library.database.addKey(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            kList.add(book);
                    }
                    AppUtils.addAllUnique(meta.keys, kList);

                    ArrayList<Signature> sigList = new ArrayList<>();
                    for (String name : signatures) {
                        Signature book;
                        SongList ex_3 = library.database.findItemByName(Signature.signatureTable, name, library.database.signaturesById);
                        if (ex_3 != null)
                            book = (Signature) ex_3;
                        else
                            book = library.database.addSignature(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            sigList.add(book);
                    }
                    AppUtils.addAllUnique(meta.signatures, sigList);


                    ArrayList<Year> yList = new ArrayList<>();
                    for (String name : years) {
                        Year book;
                        SongList ex_3 = library.database.findItemByName(Year.schema, name, library.database.yearsById);
                        if (ex_3 != null)
                            book = (Year) ex_3;
                        else
                            book = library.database.addYear(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            yList.add(book);
                    }
                    AppUtils.addAllUnique(meta.years, yList);

                    ArrayList<Collection> collList = new ArrayList<>();
                    for (String name : collections) {
                        Collection book;
                        SongList ex_3 = library.database.findItemByName(Collection.schema, name, library.database.collectionsById);
                        if (ex_3 != null)
                            book = (Collection) ex_3;
                        else
                            book = library.database.addCollection(name);

                        if (book == null) {
                            log.append(context.getString(StringResourceIds.failed_add_group, name));
                            log.append("\n");
                        } else
                            collList.add(book);
                    }
                    AppUtils.addAllUnique(meta.collections, collList);

                    // A new song is saved with all of its collected parts at once. A null result
                    // aborts the remaining songs of the package.
                    if (newSong) {
                        // create song in database
                        ex = library.database.saveSong(bookList, artistList, genreList, sources,
                                composList, groups, song.songs, song.annotations, song.pages,
                                kList, sigList, yList, collList, song);
                        if (ex == null) {
                            log.append(context.getString(StringResourceIds.msf_import_song_failed, song.title));
                            log.append("\n");
                            failCount++;
                            return false;
                        }

                        library.database.saveRecent(new Marker(-1, ex));

                        // The saved song's index is written into its scroll settings before the
                        // metronome settings are inserted.
                        AutoScrollSettings s = ex.viewSettings;
                        if (s != null)
                            s.endPage = ex.index;

                        // Every new song gets a metronome row, using defaults when the file had no
                        // metronome section.
                        if (ex.metronome == null)
                            ex.metronome = new SongState();
                        library.database.insertMetronomeSettings(ex);

                        if (setlist != null)
                            setlist.addSong(ex);
                    } else {
                        // Overwriting updates the group links of the existing song, then copies
                        // the imported fields onto it, so the existing object and index stay in
                        // use.
                        if (!library.database.updateSongFields(song, ex, bookList, artistList,
                                genreList, composList, groups, kList, sigList, sources, yList,
                                collList, false)) {
                            log.append(context.getString(StringResourceIds.msf_import_song_failed, song.title));
                            log.append("\n");
                            failCount++;
                            return false;
                        }

                        song.locked = true;
                        if (ex != null)
                            ex.copyFrom(song);
                        if (setlist != null)
                            setlist.addSong(ex);
                    }

                    // The filter read earlier is bound to the saved song's index and stored as its
                    // song notes.
                    if (filter != null && ex != null) {
                        filter.songId = ex.index;
                        ex.songNotes = filter;
                        library.database.saveSongNotes(ex);
                    }

                    if (callback.isCancelled())
                        return false;

                    // Songs are also attached to every setlist in the caller's metadata.
                    for (Setlist s : meta.setlists)
                        library.database.addAttachmentTo((SongList) s, ex);

                    log.append(context.getString(StringResourceIds.msf_import_success, song.title));
                    log.append("\n");
                }
            }
        }

        return true;
    }

    /**
     * Reads one audio record and appends a SetlistItem to song.annotations. Speed was added in
     * version 2, composer in 5, and capo and tempo in 11. The payload follows the same key scheme
     * as readSongFiles: a repeated key reuses the earlier path without reading bytes.
     */
    protected void readAudioEntries(DataInputStream dataIn, Song song) throws IOException {
        int order = dataIn.readInt();
        String title = dataIn.readUTF();
        int dur = dataIn.readInt();
        int songDur = dataIn.readInt();
        int startLoop = dataIn.readInt();
        int endLoop = dataIn.readInt();
        int looping = dataIn.read();
        int volume = dataIn.readInt();
        float speed = 1.0f;
        String composer = "";
        if (fileVersion >= 2)
            speed = dataIn.readFloat();
        if (fileVersion >= 5)
            composer = dataIn.readUTF();
        String fileName = dataIn.readUTF();

        int capoPosition = 0;
        float tempoMod = 1.0f;
        if (fileVersion >= 11) {
            capoPosition = dataIn.readInt();
            tempoMod = dataIn.readFloat();
        }

        long fileSize = dataIn.readLong();
        String key = dataIn.readUTF();
        String target = pathByKey.get(key);
        boolean isNew = target == null;
        if (isNew)
            target = resolveCopyPath(song.title, fileName, true, fileSize, dataIn);
        if (target.length() > 0) {
            File targetFile = new File(target);
            if (isNew && fileSize > 0) {
                DocumentIo.copyStreamToFile(contextRef.get(), buffer, fileSize, targetFile, dataIn, false);
                pathByKey.put(key, target);
            }

            // The new item gets id -1 and is saved together with the song. The extracted file's
            // modification time is recorded with it.
            SetlistItem note = new SetlistItem(-1, title, target, order, fileSize, targetFile.lastModified(), dur, songDur, startLoop,
                    endLoop, looping > 0, volume, speed, composer, capoPosition, tempoMod);
            song.annotations.add(note);
        } else
            DocumentIo.skipFully(dataIn, buffer, fileSize);
    }

    /**
     * Reads one MIDI trigger. Type 3 carries a length-prefixed sysex block, and type 7 carries a
     * count-prefixed list of nested triggers read by recursion, so any depth is allowed. Split
     * fields exist from version 7 and the name from version 14; older files get 1 and an empty
     * name.
     */
    protected MidiTrigger readNestedFilter(DataInputStream dis) throws IOException {
        int triggerType = dis.read();
        int channel = dis.read();
        int data1 = dis.read();
        int data2 = dis.read();
        int data3 = dis.read();
        int data4 = dis.read();
        int docKey = dis.readInt();
        // Both of these bytes become booleans where 1 or more means true.
        int docMenu = dis.read();
        int docNumber = dis.read();
        int splitMode = 1;
        int order = 1;
        int isSplit = 1;
        if (fileVersion >= 7) {
            splitMode = dis.read();
            order = dis.read();
            isSplit = dis.read();
        }
        String name = "";
        if (fileVersion >= 14)
            name = dis.readUTF();

        MidiTrigger trigger;
        if (triggerType == 3) {
            int sysexLength = dis.readInt();
            byte[] sysex = new byte[sysexLength];
            dis.read(sysex);
            trigger = new MidiTrigger(name, -1, channel, data1, sysex, docMenu >= 1, docNumber >= 1,
                    "", "");
            trigger.setSysex(sysex);
        } else if (triggerType == 7) {
            ArrayList<MidiTrigger> conditions = new ArrayList<>();
            int cCount = dis.readInt();
            for (int i = 0; i < cCount; ++i)
                conditions.add(readNestedFilter(dis));
            trigger = new MidiTrigger(name, -1, channel, data1, conditions, docMenu >= 1, docNumber >= 1,
                    "", "");
        } else {
            trigger = new MidiTrigger(name, -1, triggerType, channel, data1, data2, data3, data4,
                    docKey, docMenu >= 1, docNumber >= 1, splitMode >= 1, order >= 1, isSplit >= 1,
                    "", "");
        }
        return trigger;
    }

    /**
     * Reads one annotation into the page's layers. A common header of color, type, paper width and
     * offsets comes first. Types 1 and 2 are shapes (type 2 sets the flag passed as true), type 0
     * is text and type 3 is a stamp. Any other type reads only the header.
     */
    protected void readAnnotation(DataInputStream dataIn, PageSettings settings) throws IOException {
        int color = dataIn.readInt();
        int type = dataIn.read();
        int paperWidth = dataIn.read();
        float xoff = dataIn.readFloat();
        float yoff = dataIn.readFloat();

        // A page built elsewhere may have no layers yet, so they are created on demand.
        if (settings.annotations == null)
            settings.annotations = new AnnotationLayers();

        if (type == 1 || type == 2) {
            int shapeType = dataIn.read();
            int strokeWidth = dataIn.readInt();
            int angle = dataIn.readInt();
            int rectInset = dataIn.readInt();
            int left = dataIn.readInt();
            int top = dataIn.readInt();

            // Points are stored as a count followed by that many floats.
            int sz = dataIn.readInt();
            float pts[] = new float[sz];
            for (int pI = 0; pI < sz; ++pI)
                pts[pI] = dataIn.readFloat();

            // Shape subtypes: 0 polyline, 1 rectangle, 2 oval, 3 freehand. Any other subtype is
            // read fully but not added.
            if (shapeType == 0)
                settings.annotations.addAnnotation(color, new PolylineAnnotation(-1, -1, color, pts, pts.length, strokeWidth,
                        rectInset, type == 2, left, paperWidth, density, xoff, yoff));
            else if (shapeType == 1)
                settings.annotations.addAnnotation(color, new ShapeRectAnnotation(-1, -1, color, pts, strokeWidth,
                        angle, rectInset, type == 2, left, paperWidth, density, xoff, yoff));
            else if (shapeType == 3)
                settings.annotations.addAnnotation(color, new FreehandAnnotation(-1, -1, color, pts, pts.length, strokeWidth,
                        rectInset, type == 2, left, paperWidth, top, density, xoff, yoff));
            else if (shapeType == 2)
                settings.annotations.addAnnotation(color, new OvalShape(-1, -1, color, pts, strokeWidth,
                        angle, rectInset, type == 2, left, paperWidth, density, xoff, yoff));
        } else if (type == 0) {
            int pointSize = dataIn.readInt();
            String name = dataIn.readUTF();
            int bgColor = dataIn.readInt();
            int isBold = dataIn.read();
            float pad = dataIn.readFloat();
            int padLeft = dataIn.readInt();
            int padRight = dataIn.readInt();
            int padTop = dataIn.readInt();
            boolean isItalic = dataIn.read() > 0;
            int alignment = dataIn.readInt();
            boolean centered = dataIn.read() > 0;
            float lineSpacing = dataIn.readFloat();
            int sz = dataIn.readInt();
            float pts[] = new float[sz];
            for (int pI = 0; pI < sz; ++pI)
                pts[pI] = dataIn.readFloat();

            // The constructor takes the fields in a different order than they were read, so the
            // locals are named after their stream position.
            TextAnnotation annot = new TextAnnotation(-1, -1, color, pts, pointSize, padRight,
                    padTop, alignment, isBold, pad, padLeft, name, bgColor, isItalic, paperWidth, centered,
                    lineSpacing, density, xoff, yoff);
            settings.annotations.addAnnotation(color, annot);
        } else if (type == 3) {
            int pointSize = dataIn.readInt();
            String name = dataIn.readUTF();
            int bgColor = dataIn.readInt();
            int sz = dataIn.readInt();
            float pts[] = new float[sz];
            for (int pI = 0; pI < sz; ++pI)
                pts[pI] = dataIn.readFloat();

            StampAnnotation annot = new StampAnnotation(-1, -1, color, pts, pointSize,
                    bgColor, name, paperWidth, density, xoff, yoff);
            settings.annotations.addAnnotation(color, annot);
        }
    }

    /**
     * Imports a ChordPro or text file as one song. It detects the encoding and right-to-left text,
     * builds a loader, counts the pages and runs importFileBatch with the loader published in
     * pageSource. Type 2 that the loader reports as column mode is imported as type 3.
     */
    protected void importTextFile(File pdf, int type) {
        Context context = contextRef.get();
        if (context == null)
            return;
        PdfHandle p = new PdfHandle(pdf.getAbsolutePath(), 1, type, "1-1", pdf.length(), pdf.lastModified());
        DisplaySettings bookmark = new DisplaySettings(-1);
        String encoding = EncodingDetector.detectEncoding(p.getFilePath());
        if (encoding != null)
            bookmark.leftMargin = ChordSettings.getEncodingIndex(encoding);
        bookmark.autoScroll = TextPageLoader.hasRtlText(context, p.getFilePath(), bookmark.leftMargin);

        TextPageLoader loader;
        if (type == 2)
            loader = ChordProDocument.load(context, p.getFile(), bookmark.leftMargin);
        else
            loader = new ChordProDocument(context);
        p.setBookmarks(bookmark);

        if (loader.isColumnMode() && type == 2)
            type = 3;

        if (ChordSettings.autoSizeFont)
            TextPageLoader.showDocument(context, p);

        if (!TextPageLoader.prepareLoad(context, loader, p, true)) {
            // The toast is posted to the main thread, since this code runs on the import worker.
            handler.post(() -> AppUtils.showToast(context, context.getString(StringResourceIds.text_document_failed, pdf.getAbsolutePath()), 1));
            log.append(context.getString(StringResourceIds.file_import_failed, pdf.getName()));
            log.append("\n");
            failedNames.add(pdf.getName());
            failCount++;
        } else {
            // Published only for the duration of the batch, so that importFileBatch and
            // Callback.addSong can reuse the loaded document; it is cleared right after.
            pageSource = loader;
            int count = loader.getPageCount();

            ArrayList<File> fl = new ArrayList<>();
            fl.add(pdf);
            importFileBatch(fl, count, type);

            pageSource = null;
        }
    }

    protected void importAudioSafely(File af) {
        File audioFile = new File(af.getAbsolutePath());

        if (contextRef.get() == null)
            return;
        else
            importAudioFile(audioFile);
    }

    /**
     * Adds one audio file as a song, after copying it to toPath when that is required. The song
     * holds a single one-page type 5 entry, and the audio becomes its first annotation. Optionally
     * the album, artist, composer, genre and year from the file become the song's groups.
     */
    protected void addSongFromFile(String songTitle, String trackTitle, String fromPath, String toPath,
                                   int order, int startTime, int dur, int srcDur, String artist,
                                   int capoPosition, float tempoMod) {
        Context context = contextRef.get();
        if (context == null)
            return;
        String targetPath = fromPath;

        // Nothing is copied when the conflict was answered with 0 or when the content is already
        // present; targetPath then stays fromPath.
        if ((!conflictFound || action != 0) && !skipCopy) {
            // An empty destination means the file was skipped or merged. A skipped duplicate is
            // logged and removed from the total, and no song is added.
            if (toPath.length() <= 0) {
                if (action == 3) {
                    if (skipDuplicates) {
                        log.append(context.getString(StringResourceIds.duplicate_file, new File(fromPath).getName()));
                        log.append("\n");
                    }
                    if (skipDuplicates)
                        totalFiles--;
                }
                return;
            }
            if (!fromPath.equals(toPath)) {
                // A failed storage-framework copy or an IOException leaves targetPath at the
                // source, so the song links the original file.
                try {
                    if (SafFileUtils.isSafPath(toPath)) {
                        if (SafFileUtils.copyFile(contextRef.get(), new File(fromPath), new File(toPath)))
                            targetPath = toPath;
                    } else {
                        FileUtils.copyFileReplacing(fromPath, toPath);
                        targetPath = toPath;
                    }
                } catch (IOException ex) {
                }
            } else
                targetPath = toPath;
        }

        File af = new File(targetPath);
        String title = trackTitle;
        if (title == null || title.length() == 0 || title.equalsIgnoreCase("null"))
            title = af.getName();

        File sourceFile = new File(fromPath);

        // A zero duration from the metadata is replaced by asking the player. A negative answer
        // means the file could not be played and is recorded as a failure.
        if (dur == 0) {
            dur = AudioPlayerControls.getDuration(contextRef.get(), fromPath);
            if (dur < 0) {
                log.append(context.getString(StringResourceIds.file_import_failed, sourceFile.getName()));
                log.append("\n");
                failedNames.add(sourceFile.getName());
                failCount++;
                return;
            }
            srcDur = dur;
        }

        // We use the file modified time when it is linked in place and the current time when we've imported audio
        long modTime = fromPath.equals(af.getPath()) ? sourceFile.lastModified() : System.currentTimeMillis();
        SetlistItem note = new SetlistItem(-1, title, targetPath, order, af.length(), modTime, startTime, dur, srcDur, 0.75f, artist,
                capoPosition, tempoMod);

        if (callback.isCancelled())
            return;

        Song song = new Song();
        song.title = songTitle;
        song.annotations.add(note);
        if (song.title.length() == 0)
            song.title = af.getName();

        PdfHandle pdf = new PdfHandle("", 1, 5, "1-1");
        song.addSong(pdf, false);
        // The caller creates the song. A null result is logged, and the metadata step below is
        // then skipped.
        Song newSong = callback.addSong(song, pageSource, null);
        if (newSong == null) {
            String displayFileName = sourceFile.getName();
            log.append(context.getString(StringResourceIds.file_import_failed, displayFileName));
            log.append("\n");
            failedNames.add(displayFileName);
            failCount++;
        }

        // Group updates from the audio tags run in one transaction on the newly created song.
        if (LibrarySettings.useAudioForFields && newSong != null) {
            library.database.beginTransaction();
            SongMetadata songMetadata = new SongMetadata(newSong);
            readAudioMetadata(newSong, fromPath, songMetadata);
            library.database.updateSongFields(newSong, newSong, songMetadata.books, songMetadata.artists,
                    songMetadata.genres, songMetadata.composers, songMetadata.customGroups,
                    songMetadata.keys, songMetadata.signatures, songMetadata.sourceTypes,
                    songMetadata.years, songMetadata.collections, false);
            library.database.endTransaction(true);
        }
    }

    /**
     * Reads album, artist, composer, genre and year tags and adds the matching groups, creating
     * missing ones, to songMetadata. When the song's sortKey is 0, it takes the duration in
     * seconds, so 215000 ms gives 215. Any failure is swallowed and leaves whatever was collected
     * so far.
     */
    @SuppressLint("InlinedApi")
    public void readAudioMetadata(Song song, String fromPath, SongMetadata songMetadata) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream fileIn = null;
        try {
            SongDatabase db = this.library.database;
            fileIn = (FileInputStream) SafFileUtils.openInputStreamByPath(contextRef.get(), fromPath);
            mmr.setDataSource(fileIn.getFD());
            String extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (extracted != null && extracted.length() > 0) {
                SongList ex = db.findItemByName(Book.schema, extracted, 3);
                if (ex == null)
                    ex = db.addBook(extracted);

                if (ex != null)
                    songMetadata.books.add((Book) ex);
            }

            extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (extracted != null && extracted.length() > 0) {
                SongList ex = db.findItemByName(Artist.schema, extracted, 2);
                if (ex == null)
                    ex = db.addArtist(extracted);

                if (ex != null)
                    songMetadata.artists.add((Artist) ex);
            }

            extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            if (extracted != null && extracted.length() > 0) {
                SongList ex = db.findItemByName(Composer.schema, extracted, 8);
                if (ex == null)
                    ex = db.addComposer(extracted);

                if (ex != null)
                    songMetadata.composers.add((Composer) ex);
            }

            extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (extracted != null && extracted.length() > 0) {
                SongList ex = db.findItemByName(Genre.schema, extracted, 4);
                if (ex == null)
                    ex = db.addGenre(extracted);

                if (ex != null)
                    songMetadata.genres.add((Genre) ex);
            }

            extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (extracted != null && extracted.length() > 0) {
                SongList ex = db.findItemByName(Year.schema, extracted, 10);
                if (ex == null)
                    ex = db.addYear(extracted);

                if (ex != null)
                    songMetadata.years.add((Year) ex);
            }

            if (song.sortKey == 0) {
                extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (extracted != null && extracted.length() > 0) {
                    try {
                        song.sortKey = Integer.parseInt(extracted) / 1000;
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Imports a batch as one song of single-page images. When nothing was added, the song count is
     * undone and the sources may be deleted. The list is always cleared, so a PendingFiles batch
     * can be reused.
     */
    protected void importFiles(ArrayList<File> fl, boolean deleteSrc) {
        if (!importFileBatch(fl, 1, 0)) {
            songCount--;

            if (deleteSrc) {
                for (File f : fl) {
                    try {
                        f.delete();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        fl.clear();
    }

    /**
     * Builds one song from all files in fl, which are copied or linked as resolveTargetPath
     * decides. fl is rewritten in place to the final paths. The result is false only when a
     * conflict left a file without a path and action is neither 3 nor 4, or when audio matching
     * was cancelled; a rejected song is still logged and returns true.
     */
    protected boolean importFileBatch(ArrayList<File> fl, int numPages, int type) {
        Context context = contextRef.get();
        if (context == null)
            return false;

        // The first file's name gives the title for the whole batch and for every destination
        // subdirectory.
        String targetName = fl.get(0).getName();
        String title = resolveBaseName(targetName);
        // Original source paths are kept for audio matching, because audio files are looked for
        // next to the sources, not next to the copies.
        ArrayList<File> originalFiles = new ArrayList<>(fl);
        for (int i = 0; i < fl.size(); ++i) {
            File file = fl.get(i);
            String fromPath = file.getAbsolutePath();
            String parentPath = FileUtils.getParentPath(fromPath);
            boolean isInCache = isInCache(fromPath) || parentPath.endsWith("/cache");
            String targetFilePath = resolveTargetPath(title, fromPath, isInCache, false, false);

            // When files are not managed, skipDuplicates also rejects a destination that is
            // already referenced anywhere in the library.
            if (!StorageSettings.manageFiles && skipDuplicates && library.database.countFileRefs(context, targetFilePath) > 0) {
                action = 3;
                targetFilePath = "";
            }

            // With a 0 answer or identical content, the existing destination is used without
            // copying.
            if (conflictFound && action == 0 || skipCopy)
                fl.set(i, new File(targetFilePath));
            else if (targetFilePath.length() > 0) {
                if (!fromPath.equals(targetFilePath)) {
                    try {
                        if (!SafFileUtils.isSafPath(targetFilePath))
                            FileUtils.copyFileReplacing(fromPath, targetFilePath);
                        else if (!SafFileUtils.copyFile(this.contextRef.get(), file, new File(targetFilePath)))
                            targetFilePath = fromPath;
                    } catch (IOException ex) {
                        targetFilePath = fromPath;
                    }
                }
                fl.set(i, new File(targetFilePath));
            } else {
                if (action == 3) {
                    if (!conflictFound && (skipDuplicates || overwriteAll)) {
                        log.append(context.getString(StringResourceIds.duplicate_file, file.getName()));
                        log.append("\n");
                    }
                    // Duplicates are removed from both lists, and the index steps back so that the
                    // next file is not skipped.
                    originalFiles.remove(i);
                    fl.remove(i);
                    i--;
                    if (!conflictFound && (skipDuplicates || overwriteAll))
                        totalFiles--;

                    // When the duplicate was merged into existing songs, audio next to it is
                    // attached straight to those songs with deltaUpdate set.
                    if (LibrarySettings.associateAudioAutomatically) {
                        ArrayList<Song> songs = new ArrayList<>(updatedSongs);
                        for (Song song : songs) {
                            ArrayList<File> af = new ArrayList<>();
                            af.add(file);
                            if (!matchAudioFiles(af, title, song, null, true))
                                return false;
                        }
                    }
                } else if (action == 4) {
                    log.append(context.getString(StringResourceIds.skipping_file, file.getName()));
                    log.append("\n");
                    originalFiles.remove(i);
                    fl.remove(i);
                    i--;
                } else
                    return false;
            }
        }

        // When every file was a duplicate or skipped, or the run was cancelled, no song is created
        // but the batch is not treated as failed.
        if (fl.size() == 0 || callback.isCancelled())
            return true;

        Song song = new Song();
        song.title = title;

        PointF wAndH = new PointF();
        for (File f : fl) {
            // Image files always have one page each; other types use numPages, so a 12-page PDF
            // gets the range "1-12".
            int pageNum = type == 0 ? 1 : numPages;
            PdfHandle e = new PdfHandle(f.getAbsolutePath(), 1, type, "1-" + pageNum, f.length(), f.lastModified());
            if (type == 2 || type == 3) {
                DisplaySettings settings = new DisplaySettings(-1);
                // Text entries copy the layout, encoding and right-to-left flag of the document
                // loaded in pageSource. They can only be built while importTextFile has pageSource
                // set.
                settings.copyFrom(pageSource.getLayout().getSheet());
                settings.leftMargin = pageSource.getEncoding();
                settings.autoScroll = TextPageLoader.hasRtlText(context, f.getAbsolutePath(), settings.leftMargin);

                e.setBookmarks(settings);
                if (ChordSettings.autoSizeFont)
                    TextPageLoader.showDocument(contextRef.get(), e);
            }
            song.addSong(e, false);
        }

        SongMetadata songMetadata = null;
        if (LibrarySettings.associateAudioAutomatically) {
            if (LibrarySettings.useAudioForFields)
                songMetadata = new SongMetadata();

            // Audio next to the source files is attached before the song is created. When
            // useAudioForFields is on, its tags also fill songMetadata.
            if (!matchAudioFiles(originalFiles, title, song, songMetadata, false))
                return false;
        }

        if (copyFiles) {
            if (callback != null)
                callback.showProgress(targetName, songCount);

            int sz = song.pages.size();
            PageSettings settings;
            for (int i = 0; i < sz; ++i) {
                settings = song.pages.get(i);
                // Pages of password-protected files are skipped, and cancelling stops the
                // rendering but still adds the song below.
                if (callback.isCancelled())
                    break;
                else if (settings.pdf.passwordInfo != null && settings.pdf.passwordInfo.needPassword)
                    continue;

                // content bounds are measured on the rendered bitmap and scaled back to page units
                Bitmap bmp = thumbnailCache.renderPage(song, settings.pdf, i, wAndH);
                // The margin passed to extractBounds is 10 dp rounded to pixels, so a density of
                // 2.0 gives 20.
                settings.crop = BitmapHelper.extractBounds(bmp, (int) (density * 10 + 0.5f));
                settings.crop.left /= wAndH.x;
                settings.crop.top /= wAndH.x;
                settings.crop.right /= wAndH.x;
                settings.crop.bottom /= wAndH.x;

                if (bmp != null)
                    bmp.recycle();
            }

            // Documents opened for rendering are released once every page of the batch has been
            // measured.
            thumbnailCache.closeAll();
        }

        // The song is saved by the caller. When it fails, every file of the batch is recorded as a
        // failure.
        boolean ret = callback.addSong(song, pageSource, songMetadata) != null;
        if (!ret) {
            for (File f : fl) {
                String fileName = f.getName();
                log.append(context.getString(StringResourceIds.file_import_failed, fileName));
                log.append("\n");
                failedNames.add(fileName);
                failCount++;
            }
        }

        return true;
    }

    /**
     * Finds audio files in the first file's directory whose base name, in lower case, is a prefix
     * of a sheet file's lower-case name, and adds each one as an annotation of song. For example,
     * a base "song" matches "song.pdf". An image file takes only the first match; other files can
     * collect several. With deltaUpdate, the song's files are saved after each addition.
     */
    boolean matchAudioFiles(ArrayList<File> fl, String title, Song song, SongMetadata songMetadata, boolean deltaUpdate) {
        String[] audioExt = new String[]{
                "mp3", "3gp", "mp4", "m4a", "aac", "ts", "flac", "mid", "xmf", "mxmf", "rtttl", "rtx",
                "ota", "imy", "ogg", "mkv", "wav", "mkv",};
        HashMap<String, Boolean> filter = new HashMap<>();
        for (String ext : audioExt)
            filter.put(ext, true);
        File parent = fl.get(0).getParentFile();
        File[] matches = parent.listFiles(file -> filter.containsKey(FileUtils.getFileExtension(file.getName())));

        // A directory without audio files, or one that cannot be listed, leaves the song unchanged
        // and counts as success.
        if (matches == null || matches.length == 0)
            return true;

        for (File f : fl) {
            String fName = f.getName().toLowerCase(AppSettings.appLocale);
            for (File match : matches) {
                // see if file name matches one of the audio files
                String matchName = FileUtils.getBaseName(match.getName(), false).toLowerCase(AppSettings.appLocale);
                if (!fName.startsWith(matchName))
                    continue;

                String fromPath = match.getAbsolutePath();
                String parentPath = FileUtils.getParentPath(fromPath);
                boolean isInCache = isInCache(fromPath) || parentPath.endsWith("/cache");
                String targetFilePath = resolveTargetPath(title, fromPath, isInCache, true, deltaUpdate);
                if ((!conflictFound || action != 0) && !skipCopy) {
                    // A duplicate or skipped audio file is not attached.
                    if (action == 3 || action == 4)
                        continue;
                    if (targetFilePath.length() <= 0) {
                        // An empty destination after a cancel aborts the whole batch.
                        if (callback.isCancelled())
                            return false;
                    } else if (!fromPath.equals(targetFilePath)) {
                        try {
                            if (!SafFileUtils.isSafPath(targetFilePath))
                                FileUtils.copyFileReplacing(fromPath, targetFilePath);
                            else if (!SafFileUtils.copyFile(this.contextRef.get(), new File(fromPath), new File(targetFilePath)))
                                targetFilePath = fromPath;
                        } catch (IOException ex) {
                            targetFilePath = fromPath;
                        }
                    }
                } else
                    targetFilePath = fromPath;

                File af = new File(targetFilePath);
                String displayName;

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                FileInputStream fileIn = null;
                int duration;
                String artist;
                try {
                    fileIn = (FileInputStream) SafFileUtils.openInputStreamByPath(contextRef.get(), fromPath);
                    mmr.setDataSource(fileIn.getFD());
                    String info = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    duration = 0;
                    if (info != null)
                        duration = Integer.parseInt(info);
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    displayName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (displayName == null)
                        displayName = "";
                    if (artist == null)
                        artist = "";

                } catch (Exception ex) {
                    // Audio whose metadata cannot be read is passed over instead of failing the
                    // sheet import.
                    continue;
                } finally {
                    try {
                        mmr.release();
                    } catch (IOException e) {
                    }
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (IOException e) {
                        }
                    }
                }

                if (displayName.length() == 0 || displayName.equalsIgnoreCase("null"))
                    displayName = af.getName();

                if (duration == 0) {
                    duration = AudioPlayerControls.getDuration(contextRef.get(), targetFilePath);
                    if (duration < 0) {
                        continue;
                    }
                }

                // Tags feed the song's groups only when a metadata object was supplied, which is
                // the new-song path.
                if (LibrarySettings.useAudioForFields && songMetadata != null)
                    readAudioMetadata(song, fromPath, songMetadata);

                // We use the file modified time when it is linked in place and the current time when we've imported it
                long modTime = fromPath.equals(targetFilePath) ? match.lastModified() : System.currentTimeMillis();
                SetlistItem note = new SetlistItem(-1, displayName, targetFilePath, 1, af.length(),
                        modTime, 0, duration, duration, 0.75f, artist, 0, 1.0f);
                song.annotations.add(note);
                if (deltaUpdate)
                    library.database.saveSongFiles(song, false, false);
                if (Entry.getFileType(f.getAbsolutePath()) == 0)
                    break;
            }
        }

        return true;
    }

    /**
     * Decides where an imported file should live and returns that path, or "" when the file must
     * not be copied, with action saying why. Files are linked in place when storage is not managed
     * or when audio copying is off. Otherwise a destination under the storage directory is built,
     * and an existing file there is compared, merged or resolved, with a dialog if needed.
     */
    public String resolveTargetPath(String title, String fromPath, boolean isInCache,
                                    boolean isAudio, boolean checkUpdates) {
        updatedSongs.clear();
        conflictFound = false;
        skipCopy = false;
        // Each file starts from the last remembered resolution, and the conflict flags are cleared
        // so that no earlier file's state leaks into this one.
        action = lastAction;
        if (!isInCache && (!StorageSettings.manageFiles || StorageSettings.storageDir.length() == 0)) {
            // Linked files are only checked for duplicates. A file already used by some song
            // yields action 3 with no path.
            if (skipDuplicates && library.database.getSongsByFilePath(fromPath).size() > 0) {
                action = 3;
                return "";
            }
            return fromPath;
        }
        // With audio copying off, audio outside the cache and outside the Dropbox scratch
        // directory is linked where it lies.
        if (!isInCache && isAudio && !StorageSettings.copyAudioFiles && !isInCache(fromPath)
                && !fromPath.contains("com.dropbox.android/files/scratch")) {
            if (skipDuplicates && library.database.getSongsByAudioFile(fromPath).size() > 0) {
                action = 3;
                return "";
            }
            return fromPath;
        }

        String storageDir = StorageSettings.storageDir;
        // A storage directory that does not exist falls back to the external storage root.
        if (!new File(storageDir).exists())
            storageDir = FileUtils.getExternalStorageRootPath(contextRef.get());

        StringBuilder targetDirBuilder = new StringBuilder(storageDir.length() + fromPath.length());
        targetDirBuilder.append(storageDir);
        targetDirBuilder.append("/");
        // With createSubdirs on, each song gets a folder named after its sanitized title, or after
        // the source's display name when the title is empty. For example, title "Song" and file
        // "a.pdf" under "/music" aim at "/music/Song/a.pdf" before canonicalization.
        if (StorageSettings.createSubdirs) {
            targetDirBuilder.append(FileUtils.sanitizeFileName(title.length() == 0 ? AppUtils.formatDisplayName(fromPath, true) : title));
            targetDirBuilder.append('/');
        }
        targetDir = targetDirBuilder.toString();

        final File fromFile = new File(fromPath);
        String targetFilePath = FileUtils.resolveCanonicalPath(targetDirBuilder.append(fromFile.getName()).toString());
        final File targetFile = new File(targetFilePath);
        // A free destination needs no decision; the caller copies into it.
        if (!targetFile.exists())
            return targetFilePath;

        final ArrayList<Song> matches;
        if (isAudio)
            matches = library.database.getSongsByAudioFile(targetFilePath);
        else
            matches = library.database.getSongsByFilePath(targetFilePath);

        // Check if there's an existing file with the same content
        if (matches.size() > 0 && FileUtils.filesHaveSameContent(fromFile, targetFile)) {
            // Identical content is normally just reused. With skipDuplicates, overwriteAll, or
            // audio being checked for updates, it is instead reported as merged with action 3, and
            // non-audio matches are remembered in updatedSongs.
            if (!skipDuplicates && !overwriteAll && (!isAudio || !checkUpdates)) {
                skipCopy = true;
                return targetFilePath;
            }
            if (!isAudio)
                updatedSongs.addAll(matches);
            action = 3;
            return "";
        }

        // if we have songs to update, do not prompt the user, just update
        if (matches.size() > 0 && isAudio && checkUpdates) {
            // Audio already used by songs is replaced in place and the songs refreshed, without
            // asking.
            reimportSongFile(fromFile, targetFile, matches);
            action = 3;
            return "";
        }

        conflictFound = true;

        resultPath = "";
        // A remembered 0, 2 or 4 with apply-to-all is applied directly. Anything else goes through
        // the main thread and blocks this worker until it is notified.
        if ((action != 2 && action != 0 && action != 4) || !autoResolve) {
            synchronized (this) { // posted under the lock, so that the answer can't notify before the wait
            handler.post(() -> {
                // overwriteAll merges into the songs that use the file without a dialog, and
                // notifies itself because no dialog will.
                if (overwriteAll && !isAudio && matches.size() > 0) {
                    action = 3;
                    resultPath = "";
                    updateSongFile(fromFile, targetFile, matches);
                    synchronized (FileImporter.this) {
                        FileImporter.this.notifyAll();
                    }
                } else if (autoResolve && action == 1)
                    resolveFileConflict(action, fromFile, targetFile, matches);
                else if (autoResolve && matches.size() > 0) {
                    resolveFileConflict(action, fromFile, targetFile, matches);
                    synchronized (FileImporter.this) {
                        FileImporter.this.notifyAll();
                    }
                } else
                    askNameConflict(fromFile, targetFile, matches);
            });

            try {
                synchronized (this) {
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
            }

            return resultPath;
        }

        resolveFileConflict(action, fromFile, targetFile, matches);
        return resultPath;
    }

    /**
     * Applies a resolution and remembers it for later files. 0 and 2 point at the existing file, 3
     * copies the source over it and reloads the songs with an empty result, 4 gives an empty
     * result, and 1 opens a rename dialog whose answer sets the result.
     */
    protected void resolveFileConflict(int resolution, final File fromFile, final File toFile, final ArrayList<Song> matches) {
        updatedSongs.clear();
        Context context = contextRef.get();
        if (context == null)
            return;
        action = resolution;
        lastAction = resolution;

        switch (resolution) {
            case 0:
            case 2: {
                resultPath = toFile.getAbsolutePath();
                break;
            }
            case 3: {
                resultPath = "";
                updateSongFile(fromFile, toFile, matches);
                break;
            }
            case 4: {
                resultPath = "";
                break;
            }
            case 1: {
                new RenameDialog(context, context.getString(StringResourceIds.rename_select_new), toFile,
                        new FileRenameAnswer(this, this, fromFile, toFile, matches)).show();
                break;
            }
        }
    }

    /**
     * Replaces an audio file that songs already use with source, refreshing each song's matching
     * audio item from the new file's tags. Moving the old file to a "_tmp" name first lets a
     * failed move abort before anything is overwritten, and the temporary file is deleted at the
     * end.
     */
    protected void reimportSongFile(File source, File target, ArrayList<Song> songsWithFile) {
        Context context = contextRef.get();
        if (context == null)
            return;
        try {
            if (songsWithFile.size() == 0)
                return;

            String targetName = target.getName();
            String targetPath = target.getAbsolutePath();
            File tempFile = new File(FileUtils.insertBeforeExtension(targetPath, "_tmp"));
            if (tempFile.exists())
                tempFile.delete();

            if (!DocumentIo.moveFile(target, tempFile)) {
                log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                log.append("\n");
                failedNames.add(targetName);
                failCount++;
                return;
            }

            try {
                if (SafFileUtils.isSafFile(target)) {
                    if (!SafFileUtils.copyFile(contextRef.get(), source, target)) {
                        log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                        log.append("\n");
                        failedNames.add(targetName);
                        failCount++;
                    }
                } else
                    FileUtils.copyFileReplacing(source.getAbsolutePath(), target.getAbsolutePath());
            } catch (IOException e) {
                log.append(context.getString(StringResourceIds.file_import_failed, targetName));
                log.append("\n");
                failedNames.add(targetName);
                failCount++;
                return;
            }

            SetlistItem matchedItem = null;
            for (Song song : songsWithFile) {
                // The audio item is found by a case-insensitive path comparison with the replaced
                // file.
                for (SetlistItem note : song.annotations) {
                    if (note.getFilePath().equalsIgnoreCase(target.getAbsolutePath())) {
                        matchedItem = note;
                        break;
                    }
                }
                if (matchedItem == null)
                    continue;

                // refresh the audio entry from the replaced file's metadata
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    FileInputStream fileIn = (FileInputStream) SafFileUtils.openInputStreamByPath(contextRef.get(), targetPath);
                    mmr.setDataSource(fileIn.getFD());
                    String info = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    int duration = 0;
                    if (info != null)
                        duration = Integer.parseInt(info);
                    String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String displayName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (displayName == null)
                        displayName = "";
                    if (artist == null)
                        artist = "";

                    mmr.release();
                    fileIn.close();
                    // A missing or literal "null" title falls back to the file name, and a zero
                    // duration is asked of the player.
                    if (displayName.length() == 0 || displayName.equalsIgnoreCase("null"))
                        displayName = target.getName();

                    if (duration == 0) {
                        duration = AudioPlayerControls.getDuration(contextRef.get(), targetPath);
                    }

                    long modTime = target.lastModified();

                    matchedItem.setTitle(displayName);
                    matchedItem.setNotes(artist);
                    matchedItem.setSortOrder(duration);
                    matchedItem.setDateModified(modTime);
                } catch (Exception exc) {
                }

                library.database.saveSongFiles(song, false, false);
                log.append(context.getString(StringResourceIds.updated_song_successfully, song.title, targetName));
                log.append("\n");
            }

            SafFileUtils.deleteFile(tempFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites a file that songs already use with size bytes from the package stream, then lets
     * DocumentIo.updatePages refresh the songs whose entry points at it. If the old file cannot be
     * deleted, nothing is read from the stream.
     */
    protected void replaceSongFile(File file, ArrayList<Song> songsWithFile, long size, DataInputStream dataIn) {
        Context context = contextRef.get();
        if (context == null)
            return;
        try {
            if (songsWithFile.size() == 0)
                return;

            PdfHandle target_pdf = null;
            Song sample_song = songsWithFile.get(0);
            if (file.exists() && !file.delete()) {
                String name = file.getName();
                log.append(context.getString(StringResourceIds.file_import_failed, name));
                log.append("\n");
                failedNames.add(name);
                failCount++;
                return;
            }

            // A zero-size payload only deletes the old file; no bytes are read.
            if (size > 0)
                DocumentIo.copyStreamToFile(context, buffer, size, file, dataIn, false);

            DocumentIo.PageOptions options = new DocumentIo.PageOptions();
            options.useThumbnails = copyFiles;
            for (Song song : songsWithFile) {
                options.name = "";
                // The matching entry is looked up in the first song's files, and the entry found
                // is then used for every song in the list.
                for (PdfHandle pdf : sample_song.songs) {
                    if (pdf.getFilePath().equalsIgnoreCase(file.getAbsolutePath())) {
                        target_pdf = pdf;
                        break;
                    }
                }

                if (target_pdf != null) {
                    options.name = target_pdf.getPath();
                    DocumentIo.updatePages(handler, context, library.database, song, target_pdf, options, true, library.layoutEngine);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The packaged-file counterpart of resolveTargetPath. It always targets the storage directory,
     * never links in place, and keeps separate remembered answers for audio and other files. An
     * existing file that the song being overwritten already owns is reused silently; otherwise the
     * result comes from a remembered answer or from a dialog that blocks the worker.
     */
    public String resolveCopyPath(String songTitle, String fileName, boolean isAudio, long size, DataInputStream dataIn) {
        conflictFound = false;
        skipCopy = false;
        action = lastAction;
        songAction = lastSongAction;
        String storageDir = StorageSettings.storageDir;
        if (!new File(storageDir).exists())
            storageDir = FileUtils.getExternalStorageRootPath(contextRef.get());

        StringBuilder targetDirBuilder = new StringBuilder(storageDir.length() + fileName.length());
        targetDirBuilder.append(storageDir);
        targetDirBuilder.append('/');
        if (StorageSettings.createSubdirs) {
            targetDirBuilder.append(FileUtils.sanitizeFileName(songTitle));
            targetDirBuilder.append('/');
        }
        targetDir = targetDirBuilder.toString();

        String entryName = new File(fileName).getName();
        String targetFilePath = FileUtils.resolveCanonicalPath(targetDirBuilder.append(entryName).toString());
        final File targetFile = new File(targetFilePath);
        if (!targetFile.exists())
            return targetFilePath;

        final ArrayList<Song> ambiguousFiles;
        if (isAudio)
            ambiguousFiles = library.database.getSongsByAudioFile(targetFilePath);
        else
            ambiguousFiles = library.database.getSongsByFilePath(targetFilePath);

        // the file already belongs to the song being overwritten
        if (!newSong && ambiguousFiles.contains(currentSong)) {
            resultPath = targetFilePath;
            return resultPath;
        }

        conflictFound = true;
        resultPath = "";

        boolean songDup = songAction == 2 || songAction == 0;
        boolean targetDirDup = action == 2 || action == 0;

        // Apply-to-all is honored only for answers 0, 2 and 4 of the matching kind: songAction for
        // audio, action for other files. A remembered rename or replace still asks again.
        if (isAudio && songDup && autoResolve || !isAudio && targetDirDup && autoResolve
                || !isAudio && action == 4 && autoResolve || isAudio && songAction == 4 && autoResolve) {
            resolveConflictWithStream(isAudio ? songAction : action, fileName, targetFile, ambiguousFiles, isAudio, size, dataIn);
            return resultPath;
        }

        synchronized (this) { // posted under the lock, so that the answer can't notify before the wait
        // The dialog holds the stream, so its answer can consume the payload before the worker
        // continues reading.
        handler.post(() -> askStreamConflict(fileName, targetFile, ambiguousFiles, isAudio, size, dataIn));

        try {
            synchronized (this) {
                this.wait();
            }
        } catch (InterruptedException e) {
        }
        }

        return resultPath;
    }

    /**
     * Like resolveFileConflict, but the new content comes from the package stream. Answer 3 writes
     * size bytes into the existing file and refreshes its songs, and the answer is remembered in
     * the audio or the file slot depending on isAudio.
     */
    protected void resolveConflictWithStream(int resolution, String title, final File toFile, final ArrayList<Song> matches, boolean isAudio, long size, DataInputStream dataIn) {
        Context context = contextRef.get();
        if (context == null)
            return;
        if (isAudio) {
            songAction = resolution;
            lastSongAction = resolution;
        } else {
            action = resolution;
            lastAction = resolution;
        }

        switch (resolution) {
            case 0:
            case 2: {
                resultPath = toFile.getAbsolutePath();
                break;
            }
            case 3: {
                resultPath = "";
                replaceSongFile(toFile, matches, size, dataIn);
                break;
            }
            case 4: {
                resultPath = "";
                break;
            }
            case 1: {
                new RenameDialog(context, context.getString(StringResourceIds.rename_select_new), toFile,
                        new StreamRenameAnswer(this, this, title, toFile, matches, isAudio, size, dataIn)).show();
                break;
            }
        }
    }

    /**
     * Tells whether two file names differ only in one small part, which importFile uses to join
     * scanned pages into one song. Both names need more than maxSimilar characters and lengths
     * within 2 of each other. After the middle regions of the bases are compared, a match of
     * either the first maxSimilar or the last maxSimilar characters counts as similar. For bases
     * "page02" and "page01" with 3, the region is empty and the first three characters match, so
     * the result is true; for "song1" and "chart" the ends differ, so it is false.
     */
    public static boolean namesSimilar(String left, String right, int maxSimilar) {
        try {
            int lLen = left.length();
            int rLen = right.length();
            if (lLen < maxSimilar + 1 || rLen < maxSimilar + 1 || Math.abs(lLen - rLen) > 2)
                return false;

            String lBase = FileUtils.getBaseName(left, false);
            String rBase = FileUtils.getBaseName(right, false);
            int maxCommon = Math.min(lBase.length(), rBase.length());

            // limit is where the trailing maxSimilar characters of the shorter base begin; the
            // middle region runs from maxSimilar up to it.
            int limit = maxCommon - maxSimilar;
            int regionLength = limit - maxSimilar;
            if (lBase.regionMatches(maxSimilar, rBase, maxSimilar, regionLength)) {
                boolean startSame = true;
                for (int i = 0; i < maxSimilar; ++i) {
                    if (lBase.charAt(i) != rBase.charAt(i)) {
                        startSame = false;
                        break;
                    }
                }

                if (startSame)
                    return true;

                for (int i = limit; i < maxCommon; ++i) {
                    if (lBase.charAt(i) != rBase.charAt(i))
                        return false;
                }

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Downloads a Dropbox file into the cache directory under a cleaned-up version of its name,
     * replacing any earlier file with that name. Errors propagate after the stream is closed, and
     * the result is null only when the context is gone.
     */
    public File downloadDropboxFile(com.dropbox.core.v2.DbxClientV2 client, com.dropbox.core.v2.files.Metadata source, long size) throws com.dropbox.core.DbxException, IOException {
        Context context = contextRef.get();
        if (context == null)
            return null;

        File cacheDir = FileUtils.getCacheDirectory(context);
        File outFile = new File(cacheDir, FileUtils.replaceIllegalChars(source.getName(), false, false));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            CloudDownloadTask.copyFile(client, source.getPathLower(), fos, size, null);
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ex) {
                }
        }

        return outFile;
    }

    /**
     * Downloads a Drive file into the cache directory under a cleaned-up version of its name. The
     * value returned by the source's getAbsolutePath is used as the Drive file id, and errors
     * propagate after the stream is closed.
     */
    public File downloadDriveFile(Drive client, group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile source) throws IOException {
        Context context = contextRef.get();
        if (context == null)
            return null;
        File cacheDir = FileUtils.getCacheDirectory(context);
        File outFile = new File(cacheDir, FileUtils.replaceIllegalChars(source.getName(), false, false));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            Drive.Files files = client.files();
            Drive.Files.Get request = files.get(source.getAbsolutePath());
            request.executeMediaAndDownloadTo(fos);
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ex) {
                }
        }

        return outFile;
    }

    /**
     * Downloads a OneDrive file into the cache directory through the shared buffer and copies the
     * source's modification time onto it when that time is positive.
     */
    public File downloadOneDriveFile(group.pals.android.lib.ui.filechooser.services.OneDriveService client,
                                   group.pals.android.lib.ui.filechooser.remote.OneDriveFile source) throws IOException {
        Context context = contextRef.get();
        if (context == null)
            return null;
        File cacheDir = FileUtils.getCacheDirectory(context);
        File outFile = new File(cacheDir, FileUtils.replaceIllegalChars(source.getName(), false, false));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            InputStream in = client.getClient().d().b(source.getItemId()).getContent().a().get();
            int n;
            // Reading stops at the first call that returns 0 or less.
            while ((n = in.read(buffer)) > 0)
                fos.write(buffer, 0, n);
            in.close();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ex) {
                }
        }

        if (source.lastModified() > 0) {
            outFile.setLastModified(source.lastModified());
        }

        return outFile;
    }

    /**
     * Static version of seekMarker with its own four-byte window, so it can be used without an
     * importer instance. It returns false at the end of the stream and leaves the stream just
     * after the marker on success.
     */
    public static boolean findMarker(DataInputStream dataIn, int targetMarker) throws IOException {
        byte[] header = new byte[4];
        try {
            dataIn.readFully(header, 0, 4);
        } catch (Exception ex) {
            return false;
        }
        while (true) {
            int val = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) |
                    ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            if (val == targetMarker)
                break;
            else {
                header[0] = header[1];
                header[1] = header[2];
                header[2] = header[3];
                try {
                    header[3] = dataIn.readByte();
                } catch (Exception ex) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Tells a packaged setlist from a song package without importing it. It checks the signature,
     * finds the item-type marker and compares the type with 2. Any read error or a wrong signature
     * gives false.
     */
    public static boolean isSetlistFile(Context context, String path) {
        InputStream fin = null;
        DataInputStream dataIn = null;
        boolean ret = false;
        try {
            fin = SafFileUtils.openInputStreamByPath(context, path);
            dataIn = new DataInputStream(fin);

            int marker = dataIn.readInt();
            if (marker == -15755212) {
                if (!findMarker(dataIn, -65280))
                    return false;
                ret = dataIn.readInt() == 2;
            }
        } catch (Exception ex) {
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception ex1) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex) {
                }
            }
        }

        return ret;
    }

    /**
     * Releases the documents held by the renderer, which exists only for copying imports.
     */
    public void clearThumbnails() {
        if (thumbnailCache != null)
            thumbnailCache.closeAll();
    }

    public void setSkipDuplicates(boolean skipDuplicates) {
        this.skipDuplicates = skipDuplicates;
    }

    /**
     * Implemented by the caller that drives an import. isCancelled is polled throughout the run,
     * cancel is called by the dialogs when the user backs out, and addSong returns the saved song
     * or null, which the importer records as a failure.
     */
    public interface Callback {
        void showProgress(String name, int count);

        void showFileProgress(String name, int photoCount);

        void showMessage(String message);

        void cancel();

        boolean isCancelled();

        Song addSong(Song s, TextPageLoader textPageSource, SongMetadata songMetadata);

        /**
         * Supplies metadata for an import run. updateSongFile merges its groups into the songs it
         * updates only when the result is non-null and not empty.
         */
        SongMetadata getMetadata();
    }

    /**
     * Carries queued images between importFile calls. hasPending tells whether the next dissimilar
     * file or flushPending must first turn them into a song.
     */
    public static class PendingFiles {
        public ArrayList<File> files = new ArrayList<>();
        public boolean hasPending = false;
    }
}
