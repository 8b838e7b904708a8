package com.quabevel.mobilesheetspro.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.preference.PreferenceFiles;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.FileDeleteTask;
import com.quabevel.mobilesheetspro.storage.PreferenceXmlIo;
import com.quabevel.mobilesheetspro.storage.StorageFile;

import group.pals.android.lib.ui.filechooser.util.StorageUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class BackupRestorer {
    /**
     * Format levels are compared with >= throughout, and begin maps each accepted header int to
     * one of them. Level 0 reads songs in database order with no ids, level 1 and up reads a song
     * id before each song, level 2 and up seeks a marker before each id, level 3 and up reads
     * preference files first and keeps backed-up paths unchanged, and level 4 also reads a
     * settings file before the database.
     */
    private static final int def_format_version = 4;
    private static final int def_format_version_1 = 3;
    private static final int def_format_version_2 = 2;
    private static final int def_format_version_3 = 1;
    private static final int def_format_version_4 = 0;

    /**
     * The seek methods read forward until eight stream bytes, taken big-endian as readLong does,
     * equal this value, which leaves the stream just past it.
     */
    public static final long SONG_MARKER = 1287706427353294236L;
    /**
     * Sizes the single copy buffer that restore allocates and that every copy and skip in this
     * class shares.
     */
    private static final int TMP_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Held weakly, so restore returns -1 when the context is already gone at its start.
     */
    WeakReference<Context> contextRef;
    CoreApplication library;

    /**
     * Stays null until restore allocates it, so restoreFiles, restoreLinks and restoreDatabase
     * need restore to have run first.
     */
    byte[] buffer = null;

    /**
     * Set when a marker was not at the expected position, a copy failed or a song id was not
     * found; callers read it through isChanged.
     */
    boolean changed = false;
    /**
     * Set only by begin, when the header can't be read or isn't one of the accepted values.
     */
    boolean failed = false;
    /**
     * Set by cancel and polled at checkpoints in the restore loops; resetCancel clears it.
     */
    boolean cancelled = false;
    /**
     * Mode 0 first tries each file's original location, modes 1 and 2 always relocate into the
     * storage folder, and modes 3 and up always relocate into app-private storage.
     */
    int importMode = 0;
    boolean useRelativePaths = false;
    RestoreListener listener;
    /**
     * Filled from the reloaded database in restoreDatabase; it is 0 before that.
     */
    int songCount = 0;
    /**
     * When true, restoreDatabase deletes the current library's files before the database file is
     * replaced.
     */
    boolean cleanOrphans = true;
    /**
     * Chooses the byte-window marker search over the mark/reset search; onDbChanged sets it.
     */
    boolean noMarkStream = false;

    /**
     * Supplied by begin and read by every restore step; closeStream closes it and sets it back to
     * null.
     */
    DataInputStream input = null;
    /**
     * Reset for each file in restoreFiles and passed to the copy; restoreLinks uses a local of the
     * same name instead.
     */
    boolean useInternalStorage = false;
    int formatVersion = 0;

    /**
     * Counts passes of the song loop, so the loop never runs more times than the database has
     * songs, even when ids are skipped.
     */
    int songIndex = 0;
    /**
     * Id of the next song, read from the stream; a negative value ends the loop for indexed
     * formats.
     */
    int nextSongIndex = -1;
    boolean hasSongIndex = false;

    /**
     * Raised by restoreLinks when any link's path is rewritten, so processSongs also saves that
     * song's audio entries.
     */
    boolean pathsRewritten = false;
    boolean restoreSettings = false;
    /**
     * Sanitized title of the song being restored, with a trailing slash added when importMode is
     * above 0.
     */
    String songDirName = null;
    /**
     * Maps a renamed path to the original path that first claimed it; a later, different original
     * that would be renamed to the same path keeps its own path instead.
     */
    Map<String, String> pathMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Maps an original path to the renamed path it was written under, so later entries with no
     * payload for the same path point at that renamed file.
     */
    Map<String, String> renamedPaths = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Every path written or reused so far, used to stop a renamed path from landing on one already
     * taken.
     */
    Map<String, Boolean> seenPaths = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * File names, prefixed with the song folder in relative mode, whose database path needs no
     * renaming; a rename that would hit one of these keeps the original path.
     */
    Map<String, Boolean> existingPaths = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Handles already restored in relative mode, keyed by path, so a later file or link with the
     * same path reuses that file and skips its payload.
     */
    Map<String, Entry> fileEntries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * True when the storage folder configured at restore start exists; relocated files then go
     * under baseDir instead of app-private storage.
     */
    boolean sdCardMode;

    /**
     * Sliding window for seekMarkerScan; scanPos marks the start of the candidate marker and
     * scanEnd the end of the bytes read so far.
     */
    byte[] scanBuffer = new byte[1024];
    int scanPos = 0;
    int scanEnd = 0;

    /**
     * A negative limit turns off the check in reserveBytes, while the seek loops compare against
     * it only when it is positive.
     */
    long sizeLimit = 0;
    long bytesRead = 0;
    /**
     * Document-tree wrapper that restore creates only in SD-card URI mode; it stays null otherwise
     * and is passed to file deletes and copies.
     */
    DocumentFileWrapper storageFs;
    /**
     * Storage folder recorded in the backup; restoreDatabase adds a trailing separator so it can
     * be matched as a prefix of backed-up paths.
     */
    String storageDir;
    /**
     * Current storage folder plus a slash; restore recomputes it when settings are restored or
     * reverted.
     */
    String baseDir = StorageSettings.storageDir + "/";

    public BackupRestorer(Context context, CoreApplication library, RestoreListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.library = library;
        this.listener = listener;
    }

    /**
     * Adds count to bytesRead only when the total stays within sizeLimit. With a limit of 100, 96
     * bytes read and a count of 8, the total of 104 is over, so it returns false and bytesRead
     * stays at 96. A negative limit accepts every count, and a limit of 0 rejects any positive
     * count.
     */
    protected boolean reserveBytes(long count) {
        if (sizeLimit >= 0 && bytesRead + count > sizeLimit) {
            return false;
        }

        bytesRead += count;
        return true;
    }

    /**
     * For each file handle of the song, reads an 8-byte length and then that many payload bytes,
     * choosing where to write them and updating the handle's path to match. It returns 1 when
     * done, -2 when the size limit is hit and -5 when cancelled. Handles that are missing or have
     * another source type consume nothing from the stream, so the stream layout has to match these
     * checks exactly.
     */
    int restoreFiles(Song song) throws IOException {
        for (PdfHandle f : song.songs) {
            if (f.isMissing()) {
                continue;
            }

            // Only source types 0 and 1 carry payload data here.
            if (f.getSourceType() != 0 && f.getSourceType() != 1) {
                continue;
            }

            String path = f.getFilePath();
            boolean resolvePath = true;
            // Paths starting with a slash or without a colon are device paths and are just made
            // canonical. Other paths are rewritten under baseDir: with title Song A, C:\Music\Song
            // A\a.pdf becomes C:/Music/Song A/a.pdf and then baseDir plus Song A/a.pdf, and
            // without the title only the file name is kept.
            if (path.startsWith("/") || !path.contains(":")) {
                path = FileUtils.resolveCanonicalPath(path);
            } else {
                // A path under the backup's storage folder gets that prefix swapped for baseDir,
                // and clearing resolvePath makes the file go exactly there, skipping the
                // relocation branch below.
                if (storageDir != null && storageDir.length() > 0 && path.startsWith(storageDir)) {
                    path = path.replace(storageDir, baseDir).replace('\\', '/');
                    resolvePath = false;
                } else {
                    path = path.replace("\\", "/");
                    int st = path.indexOf(song.title);
                    if (st >= 0) {
                        path = baseDir + path.substring(st);
                    } else {
                        String fileName = FileUtils.getFileName(path);
                        path = baseDir + fileName;
                    }
                }
            }

            File toFile = null;

            useInternalStorage = false;

            if (cancelled) {
                return -5;
            }

            // Only a positive length is followed by payload bytes; zero means the entry shares a
            // file written by an earlier entry.
            if (!reserveBytes(8)) {
                return -2;
            }

            long length = input.readLong();

            String uniquePath = path;
            if (length > 0) {
                // For formats below 3, the song-index prefix and suffixes are stripped here. For
                // song 5, /s/5_a.pdf becomes /s/a.pdf.
                uniquePath = uniquePath(song.index, path);

                // A stripped name is kept only when no existing library file already has it and no
                // other original has claimed it; otherwise the entry falls back to its own
                // original path.
                if(!uniquePath.equalsIgnoreCase(path)) {
                    StringBuilder sb = new StringBuilder(256);
                    if (useRelativePaths) {
                        sb.append(songDirName);
                    }
                    sb.append(FileUtils.getFileName(uniquePath));

                    if(!existingPaths.containsKey(sb.toString())) {
                        String alternatePath = pathMap.get(uniquePath);
                        if (alternatePath != null) {
                            if(!alternatePath.equalsIgnoreCase(path)) {
                                uniquePath = path;
                            }
                        } else {
                            // A path already seen but never recorded in pathMap belongs to an
                            // unrenamed file, so the rename is dropped.
                            if (!seenPaths.containsKey(uniquePath)) {
                                pathMap.put(uniquePath, path);
                            } else {
                                uniquePath = path;
                            }
                        }
                    } else {
                        uniquePath = path;
                    }

                    // Store the original path and any renamed paths
                    if(!path.equals(uniquePath)) {
                        // Later zero-length entries with the same original path look this up, so
                        // they point at the renamed file.
                        renamedPaths.put(path, uniquePath);
                    }

                }
            } else {
                // With no payload, the entry refers to an earlier one and takes over any rename
                // made for it.
                String renamed = renamedPaths.get(path);
                if(renamed != null) {
                    uniquePath = renamed;
                }
            }

            seenPaths.put(uniquePath, true);

            if(useRelativePaths) {
                // reuse a file that was already restored under the same path
                Entry duplicate = fileEntries.get(uniquePath);
                // The handle takes the earlier file's path, source type and file type, and any
                // payload is still skipped so the stream stays aligned on the next entry.
                if(duplicate != null) {
                    f.updatePath(duplicate.getFilePath(), duplicate.getSourceType(), duplicate.getFileType());
                    if(length != 0) {
                        if (!reserveBytes(length)) {
                            return -2;
                        }
                        DocumentIo.skipFully(input, buffer, length);
                    }
                    continue;
                }
            }

            boolean success = true;
            // Mode 0 first tries to write the file at the location recorded in the backup.
            if (importMode == 0) {
                // first check if it's in an application folder that no longer exists
                if (uniquePath.contains("com.quabevel.mobilesheets/") && sdCardMode) {
                    // The part after files/ is re-rooted under baseDir; the 6 is the length of
                    // files/. For example .../files/Band/x.pdf becomes baseDir plus Band/x.pdf.
                    int st = uniquePath.indexOf("files/");
                    if (st >= 0) {
                        String appPath = baseDir + uniquePath.substring(st + 6);
                        toFile = new File(appPath);

                        // A target that can't be written leaves success false, which sends the
                        // file to the relocation branch below.
                        toFile.getParentFile().mkdirs();
                        success = FileUtils.isWritable(toFile);
                        if(success) {
                            f.updatePath(appPath, 1, f.getFileType());
                        }
                    }
                } else if(!uniquePath.contains("/")) {
                    // A bare name with no slash is treated as an app-private file and resolved
                    // with getFileStreamPath.
                    useInternalStorage = true;
                    toFile = contextRef.get().getFileStreamPath(uniquePath);
                } else {
                    toFile = new File(uniquePath);
                    File parent = toFile.getParentFile();
                    parent.mkdirs();
                    // When the parent can be written, the file is restored in place and the handle
                    // is pointed at the resolved path with source type 1.
                    success = FileUtils.isWritable(parent);
                    if(success) {
                        // Update the handle's file path for easy confirmation later
                        if(!uniquePath.equals(f.getFilePath())) {
                            f.updatePath(uniquePath, 1, f.getFileType());
                        }
                    }
                }
            }

            // if it's not writable or imported absolute, use the storage dir
            if (resolvePath) {
                // Relocation happens when the original target failed or when the import mode
                // always relocates.
                if (!success || importMode > 0) {
                    String fileName = FileUtils.getFileName(uniquePath);

                    // Modes below 3 prefer the storage folder, and modes 3 and up go straight to
                    // app-private storage.
                    if(importMode < 3) {
                        boolean usePathFs = false;
                        String targetPath = "";
                        // A path under either the backup's storage folder or the current one keeps
                        // its parent part: that part is appended to baseDir, followed by the file
                        // name.
                        if ((storageDir != null && uniquePath.startsWith(storageDir)) || uniquePath.startsWith(StorageSettings.storageDir)) {
                            String relativePath;
                            boolean startsWithStorage = storageDir != null && uniquePath.startsWith(storageDir);
                            if (startsWithStorage) {
                                relativePath = uniquePath.replace(storageDir, "");
                            } else {
                                relativePath = uniquePath.replace(baseDir, "");
                            }
                            if (relativePath.contains("/")) {
                                String p = FileUtils.getParentPath(relativePath);
                                targetPath = baseDir + p;

                                FileDeleteTask parentFile = new FileDeleteTask(new File(targetPath), true, true, storageFs);

                                // A test file named after the current time is created in the
                                // target folder, and the subfolder target is used only when
                                // tryCreate reports success.
                                FileDeleteTask testFile = new FileDeleteTask(new File(parentFile.getDirectory(), String.valueOf(System.currentTimeMillis())), false, true, storageFs);
                                if (testFile.tryCreate()) {
                                    testFile.createNow();
                                    usePathFs = true;
                                }

                                if (!targetPath.endsWith("/")) {
                                    targetPath = targetPath + "/";
                                }

                                targetPath = targetPath + fileName;
                            } else {
                                // A file directly in the storage folder maps to baseDir plus its
                                // name with no probe.
                                targetPath = baseDir + fileName;
                                usePathFs = true;
                            }
                        }

                        if (usePathFs) {
                            f.updatePath(targetPath, 1, f.getFileType());
                        } else if (sdCardMode) {
                            if (useRelativePaths) {
                                String dirPath = baseDir + songDirName;
                                File parent = new File(dirPath);
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }
                                targetPath = dirPath + fileName;
                            } else {
                                targetPath = baseDir + fileName;
                            }

                            f.updatePath(targetPath, 1, f.getFileType());
                        } else {
                            useInternalStorage = true;
                            targetPath = FileUtils.getCanonicalPathSafe(contextRef.get().getFileStreamPath(fileName));
                            // The handle keeps only the bare name with source type 0, while the
                            // file is written to its canonical file-stream path.
                            f.updatePath(fileName, 0, f.getFileType());
                        }
                        toFile = new File(targetPath);
                    } else {
                        useInternalStorage = true;
                        String targetPath = FileUtils.getCanonicalPathSafe(contextRef.get().getFileStreamPath(fileName));
                        f.updatePath(fileName, 0, f.getFileType());
                        toFile = new File(targetPath);
                    }
                }
            } else {
                // Paths rewritten from the backup storage prefix are written exactly where the
                // rewrite put them, with source type 1.
                toFile = new File(uniquePath);
                f.updatePath(uniquePath, 1, f.getFileType());
            }

            if(useRelativePaths && toFile != null) {
                // Registered so later files and links with the same path reuse this handle instead
                // of writing again.
                fileEntries.put(uniquePath, f);
            }

            if (toFile != null) {
                if (length > 0) {
                    // An existing target is deleted first, through the document wrapper when one
                    // is set, so the payload fully replaces it.
                    if (toFile.exists()) {
                        FileUtils.deleteWithCallback(toFile, storageFs);
                    }

                    if (!reserveBytes(length)) {
                        return -2;
                    }

                    // A failed copy only sets changed; the loop goes on, and the handle's size is
                    // taken from whatever file exists afterwards.
                    if(DocumentIo.copyStreamToFileWithCache(contextRef.get(), buffer, length, toFile, input, useInternalStorage, storageFs)){
                        // SUCCESS
                    } else {
                        changed = true;
                    }

                    f.setFileSize(toFile.length());

                    // The handle's stored date wins when it is set; when it is 0 or less, the
                    // handle takes the date of the new file.
                    if (f.getLastModified() > 0) {
                        // restore the original modified dates
                        toFile.setLastModified(f.getLastModified());
                    } else {
                        f.setLastModified(toFile.lastModified());
                    }
                }
            } else {
                if(length > 0) {
                    // With no target chosen, the payload is still charged and skipped so the next
                    // length is read from the right place.
                    if (!reserveBytes(length)) {
                        return -2;
                    }

                    // skip all those bytes if file could not be written
                    DocumentIo.skipFully(input, buffer, length);
                }
            }
        }

        // 1 means every handle of this song was processed.
        return 1;
    }

    /**
     * Swallows close errors and sets input to null, so a second call does nothing.
     */
    public void closeStream() {
        try {
            if(input != null) {
                input.close();
                input = null;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Removes files of the current library before its database is replaced. A file whose path
     * AppUtils.countFilePaths counts more than once is kept; after each delete, the parent folder
     * is also removed if it is now empty and isn't the storage root. Links are considered only
     * when they resolve inside the storage folder. Errors within one song are printed and the next
     * song goes on.
     */
    void deleteUnused() {
        String storageDirPath = FileUtils.getExternalStorageRootPath(contextRef.get());
        HashMap<String, Integer> counts = AppUtils.countFilePaths(contextRef.get(), library.database.songs.size(), null);
        try {
            // Locked on the database object, like processSongs.
            synchronized (library.database) {
                for (Song s : library.database.songs) {
                    try {
                        for (PdfHandle f : s.songs) {
                            if (f.isMissing()) {
                                continue;
                            }

                            // Handles that are missing or not loaded are left alone.
                            if (!f.isLoaded()) {
                                continue;
                            }

                            String path = f.getFilePath();
                            Integer count = counts.get(path);
                            if (count != null && count > 1) {
                                continue;
                            }

                            FileDeleteTask task = new FileDeleteTask(f.getFile(), false, false, storageFs);
                            FileUtils.deleteViaTask(task, storageFs);
                            task = task.getParentTask();
                            // Climbs one folder level only, and never removes the storage root
                            // itself.
                            if (task != null && !task.getPath().equalsIgnoreCase(storageDirPath) && FileUtils.isTaskTargetEmpty(task)) {
                                FileUtils.deleteViaTask(task, storageFs);
                            }
                        }

                        // Link files are removed only when a storage folder is set and the link
                        // resolves inside it.
                        if (StorageSettings.storageDir.length() > 0) {
                            for (SetlistItem f : s.annotations) {
                                if (FileUtils.resolveCanonicalPath(f.getFilePath()).contains(StorageSettings.storageDir)) {
                                    Integer count = counts.get(f.getFilePath());
                                    if (count != null && count > 1) {
                                        continue;
                                    }

                                    FileDeleteTask task = new FileDeleteTask(f.getFile(), false, false, storageFs);
                                    FileUtils.deleteViaTask(task, storageFs);
                                    task = task.getParentTask();
                                    if (task != null && !task.getPath().equalsIgnoreCase(storageDirPath) && FileUtils.isTaskTargetEmpty(task)) {
                                        FileUtils.deleteViaTask(task, storageFs);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) {
        }

        // With a single library, the storage root is also cleared recursively.
        if(AppSettings.libraryCount == 1) {
            if (storageDirPath.length() > 0) {
                File dir = new File(storageDirPath);
                if (dir.exists()) {
                    FileUtils.deleteRecursively(dir, false);
                }
            }
        }
    }

    /**
     * Runs in two phases under the database lock. First it fills existingPaths with every current
     * file name that keeps its path, so restoreFiles can avoid renaming onto them. Then it steps
     * through songs, by id for indexed formats or in list order for level 0, restoring files and
     * then links. It returns 1, or passes on 0, -2 or -5 from the steps.
     */
    int processSongs() throws IOException {
        synchronized (library.database) {
            for(Song s : library.database.songs) {
                String safeTitle = null;
                if(useRelativePaths) {
                    safeTitle = FileUtils.sanitizeFileName(s.title);
                }

                for (PdfHandle f : s.songs) {
                    if (f.isMissing()) {
                        continue;
                    }

                    String fileName = FileUtils.resolveCanonicalPath(f.getFilePath());
                    String uniquePath = uniquePath(s.index, fileName);
                    // Only files whose path needs no renaming are recorded, keyed the way
                    // restoreFiles builds its lookup.
                    if(uniquePath.equalsIgnoreCase(fileName)) {
                        StringBuilder sb = new StringBuilder(256);
                        if (useRelativePaths) {
                            sb.append(safeTitle).append("/");
                        }
                        sb.append(FileUtils.getFileName(f.getFilePath()));
                        existingPaths.put(sb.toString(), true);
                    }
                }
            }

            SparseBooleanArray songsChanged = new SparseBooleanArray();

            try {
                // Level 0 runs until every song has had a pass; other formats also stop once
                // nextSongIndex turns negative.
                while (songIndex < library.database.songs.size() && (formatVersion == BackupRestorer.def_format_version_4 || nextSongIndex >= 0)) {
                    Song song = null;
                    if (hasSongIndex) {
                        song = library.database.songsById.get(nextSongIndex);
                    } else {
                        song = library.database.songs.get(songIndex);
                    }

                    songIndex++;

                    // An id not found in the database sets changed, and for indexed formats the
                    // loop seeks the next marker and reads the next id, which skips that song's
                    // data.
                    if (song == null) {
                        changed = true;
                        if (hasSongIndex) {
                            if (formatVersion >= BackupRestorer.def_format_version_2 && !seekEndMarker()) {
                                break;
                            }

                            if (!reserveBytes(8)) {
                                return -2;
                            }

                            nextSongIndex = (int) input.readLong();
                        }

                        // For formats below 2, an unknown id on the first pass is reported as an
                        // invalid backup and stops with 0.
                        if (songIndex == 1 && formatVersion < BackupRestorer.def_format_version_2) {
                            if (listener != null) {
                                listener.onError(contextRef.get().getString(StringResourceIds.invalid_backup));
                            }

                            return 0;
                        }

                        continue;
                    }

                    if (listener != null) {
                        listener.onSongRestored(song, songIndex);
                    }

                    // Cleared per song so only this song's link rewrites decide whether its audio
                    // entries are saved.
                    pathsRewritten = false;

                    songDirName = FileUtils.sanitizeFileName(song.title);
                    if(importMode > 0) {
                        songDirName += "/";
                    }

                    int retVal;

                    // Files are restored before links because both read from the same stream in
                    // that order; any result other than 1 ends the whole restore.
                    retVal = restoreFiles(song);

                    if(retVal != 1) {
                        return retVal;
                    }

                    if (song.annotations != null && song.annotations.size() > 0) {
                        retVal = restoreLinks(song);

                        if (retVal != 1) {
                            return retVal;
                        }
                    }

                    if (pathsRewritten) {
                        songsChanged.put(song.index, true);
                    }

                    // After the last song no marker or id follows, so nothing more is read.
                    if (songIndex < library.database.songs.size()) {
                        if (formatVersion >= BackupRestorer.def_format_version_2 && !seekEndMarker()) {
                            break;
                        }

                        if (hasSongIndex) {
                            try {
                                if (!reserveBytes(8)) {
                                    return -2;
                                }

                                nextSongIndex = (int) input.readLong();
                            } catch (Exception e) {
                                // A failed id read sets -1, which ends the loop normally instead
                                // of throwing.
                                nextSongIndex = -1;
                            }
                        }
                    }
                }
            } finally {
                // Runs even on early returns and exceptions, so the paths updated so far are saved
                // in one transaction: file entries for every song, and audio entries only for
                // songs flagged in songsChanged.
                if (listener != null) {
                    listener.onStatus(contextRef.get().getString(StringResourceIds.updating_database));
                }

                library.database.beginTransaction();
                for (Song s : library.database.songs) {
                    library.database.saveSongFiles(s, false, true);
                    if (songsChanged.get(s.index)) {
                        library.database.saveAudioFiles(s, false, true);
                    }
                }
                library.database.endTransaction(true);
            }

            return 1;
        }
    }

    /**
     * Dispatches on noMarkStream, which can change between calls once onDbChanged runs.
     */
    public boolean seekEndMarker() {
        if (noMarkStream) {
            return seekMarkerScan();
        } else {
            return seekMarkerMark();
        }

    }

    /**
     * Reads bytes one at a time into scanBuffer and moves a window of 8 forward one byte per miss
     * until the marker is found. It returns true with the stream just past the marker, and false
     * on a read error, end of stream, or when bytesRead passes a positive limit. Only the first 8
     * bytes are reserved; each skipped byte is added to bytesRead directly.
     */
    public boolean seekMarkerScan() {
        // Each call starts with an empty window at the current stream position.
        scanPos = 0;
        scanEnd = 0;

        if (!reserveBytes(8)) {
            return false;
        }

        boolean firstTry = true;
        try {
            while (true) {
                long marker = 0;
                // read a marker
                while (scanEnd - scanPos < 8) {
                    scanBuffer[scanEnd++] = input.readByte();
                }

                // The byte at scanPos becomes the most significant, matching the order readLong
                // uses.
                for (int i = 0; i < 8; i++) {
                    //the following adds an 8-bit byte to a 64-bit long at the 8-bit byte's position
                    marker = marker | ((long) (scanBuffer[scanPos + i] & 0xFF) << (8 * (7 - i)));
                }

                if(marker != SONG_MARKER) {
                    // Only the first miss per call sets changed.
                    if (firstTry) {
                        firstTry = false;
                        changed = true;
                    }

                    scanPos++;
                    bytesRead++;
                    // need to preserve 8 bytes when shifting
                    if(scanPos >= scanBuffer.length - 9) {
                        // After a miss, the window holds 7 bytes, so when scanPos reaches 1015 the
                        // bytes at 1015 to 1021 move to 0 to 6, scanEnd becomes 7 and scanPos 0,
                        // and the next byte read lands at 7.
                        for(int i=scanPos; i<scanEnd; i++) {
                            scanBuffer[i-scanPos] = scanBuffer[i];
                        }

                        scanEnd -= scanPos;
                        scanPos = 0;
                    }

                    if (sizeLimit > 0 && bytesRead > sizeLimit) {
                        return false;
                    }
                }

                //checks if marker matches what is set
                if(marker == SONG_MARKER) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Tries readLong at successive byte offsets by resetting to a mark and skipping one byte more
     * each time: offset 0, then skip 1, then skip 2, and so on. It returns true just past the
     * marker and false on cancel, error, end of stream or a passed positive limit. The underlying
     * stream must support mark and reset. On the first miss it sets changed and tells the
     * listener.
     */
    public boolean seekMarkerMark() {
        int numSkips = 1;
        input.mark(1024);

        if (!reserveBytes(8)) {
            return false;
        }

        boolean firstTry = true;

        try {
            while (true) {
                if (cancelled) {
                    return false;
                }

                long marker = input.readLong();

                if (marker == SONG_MARKER) {
                    return true;
                } else {
                    if (firstTry) {
                        firstTry = false;
                        changed = true;

                        if (listener != null) {
                            listener.onDbChanged();
                        }
                    }

                    // There is a safe range of bytes that the mark can read
                    input.reset();
                    // numSkips is used and then raised, so the next try starts one byte further
                    // on.
                    input.skipBytes(numSkips++);
                    bytesRead++;

                    // After a skip of 1015 the mark is moved to the current position and counting
                    // restarts at 1, so the furthest read from a mark is a 1014-byte skip plus 8
                    // bytes, within the 1024 mark limit.
                    if (numSkips >= 1016) {
                        numSkips = 1;
                        input.mark(1024);
                    }

                    if (sizeLimit > 0 && bytesRead > sizeLimit) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Holds the song count of the reloaded database, or 0 before restoreDatabase succeeds.
     */
    public int getSongCount() {
        return songCount;
    }

    /**
     * Closes the database, optionally deletes the old library's files, reads the level-4 settings
     * file, deletes the old database file and its journal, copies the database payload, and
     * reloads the library. The reload runs with StorageSettings.storageDir set to the backup's
     * folder, with the previous folder held in storagePathOverride and put back afterwards. It
     * returns false on missing storage, cancel, size limit, copy failure or a busy database after
     * reload.
     */
    boolean restoreDatabase() throws IOException {
        Context c = contextRef.get();

        File dbFile = AppUtils.getDataFile(c, AppSettings.databaseFile);
        if (dbFile == null) {
            if(listener != null && c != null) {
                listener.onError(c.getString(StringResourceIds.sd_cant_access));
            }
            return false;
        }

        if (cancelled) {
            return false;
        }

        if (!reserveBytes(8)) {
            return false;
        }

        library.database.closeDatabase();

        if (cleanOrphans) {
            try {
                deleteUnused();
            } catch (Exception e) {
            }
        }

        // Level 4 and up carries a settings file, which replaces user_filters.xml in the storage
        // folder when settings are restored and is skipped otherwise.
        if (formatVersion >= BackupRestorer.def_format_version) {
            if (!reserveBytes(8)) {
                return false;
            }

            long fileLen = input.readLong();
            if (fileLen > 0) {
                if (!reserveBytes(fileLen)) {
                    return false;
                }

                if(restoreSettings) {
                    File hiddenFile = new File(StorageSettings.storageDir, "user_filters.xml");
                    hiddenFile.delete();
                    DocumentIo.copyStreamToFile(c, buffer, fileLen, hiddenFile, input, false);
                } else {
                    DocumentIo.skipFully(input, buffer, fileLen);
                }
            }
        }

        FileUtils.deleteFile(dbFile);

        // Where database deletion is supported, SQLiteDatabase.deleteDatabase also removes the
        // companion files; otherwise only the journal file is removed by hand.
        if(DeviceCapabilities.supportsDeleteDatabase()) {
            try {
                SQLiteDatabase.deleteDatabase(dbFile);
            } catch (Exception e) {
            }
        } else {
            File journalFile = new File(dbFile.getParent()+"/"+ SongDatabase2.toJournalName(AppSettings.databaseFile));
            if(journalFile.exists()) {
                FileUtils.deleteFile(journalFile);
            }
        }

        long fileLen = input.readLong();
        // Either exceeding the size limit or a failed copy reports cant_write_db.
        if (!reserveBytes(fileLen) || !DocumentIo.copyStreamToFile(c, buffer, fileLen, dbFile, input, false)) {
            if (listener != null) {
                listener.onError(c.getString(StringResourceIds.cant_write_db));
            }
            return false;
        }

        // The current folder is held in storagePathOverride so it can be put back after the
        // reload.
        StorageSettings.storagePathOverride = StorageSettings.storageDir;
        StorageSettings.storageDir = storageDir;

        library.reloadDatabaseFrom(c, false);
        songCount = library.database.songs.size();

        // A database still busy after reload is reported as corrupted, and the storage folder is
        // put back first.
        if (library.database.busy) {
            StorageSettings.storageDir = StorageSettings.storagePathOverride;
            StorageSettings.storagePathOverride = null;
            if (listener != null) {
                listener.onError(c.getString(StringResourceIds.db_is_corrupted));
            }
            return false;
        }

        if (storageDir == null || storageDir.length() == 0) {
            storageDir = StorageSettings.storageDir;
            if (storageDir.startsWith("/")) {
                if (!storageDir.endsWith("/")) {
                    storageDir = storageDir + "/";
                }
            } else {
                if (!storageDir.endsWith("\\")) {
                    storageDir = storageDir + "\\";
                }
            }
        } else {
            // A trailing separator matching the path style is added, for example /sdcard/Music
            // becomes /sdcard/Music/ and D:\Sheets becomes D:\Sheets\, so later prefix replacement
            // leaves a relative path.
            if (storageDir.startsWith("/")) {
                storageDir = storageDir + "/";
            } else {
                storageDir = storageDir + "\\";
            }
        }

        StorageSettings.storageDir = StorageSettings.storagePathOverride;
        StorageSettings.storagePathOverride = null;

        // The auto and second backup copies stored under the database path are deleted after a
        // successful reload.
        FileUtils.deleteFile(c.getDatabasePath(SongDatabase2.toAutoBackupName(AppSettings.databaseFile)));
        FileUtils.deleteFile(c.getDatabasePath(SongDatabase2.toSecondBackupName(AppSettings.databaseFile)));

        if (listener != null) {
            listener.onDone();
        }

        return true;
    }

    /**
     * Must be called before reusing the instance after cancel, since every checkpoint keeps
     * returning early while the flag stays set.
     */
    public void resetCancel() {
        cancelled = false;
    }

    /**
     * Switches the remaining marker searches to the byte-window scan.
     */
    public void onDbChanged() {
        noMarkStream = true;
    }

    /**
     * Needs begin to have returned true. It returns 1 on success, 0 when the backup has no usable
     * songs, -1 when the context is gone or the database step fails, -2 on the size limit and -5
     * on cancel. The current storage settings are saved first so they can be put back if the
     * restored folder is unusable.
     */
    public int restore() throws IOException {
        Context c = contextRef.get();
        if(c == null) {
            return -1;
        }

        bytesRead = 0;

        String originalStorage = StorageSettings.storageDir;
        boolean originalUseSd = StorageSettings.useSdCardUri;
        String originalUriString = StorageSettings.sdCardUriString;
        Uri originalUri = StorageSettings.sdCardUri;
        androidx.documentfile.provider.DocumentFile originalSd = StorageSettings.sdCardDocument;
        String originalSdRoot = StorageSettings.sdCardRoot;
        sdCardMode = FileUtils.isExistingPath(c, originalStorage);
        buffer = new byte[TMP_CACHE_SIZE];
        // Level 3 and up starts with a count of preference entries, each made of a UTF name, an
        // 8-byte length and that many bytes.
        if (formatVersion >= BackupRestorer.def_format_version_1) {
            if (!reserveBytes(4)) {
                return -2;
            }

            int prefsCount = input.readInt();
            File internalPrefsDir = FileUtils.getCacheDirectory(c);
            for (int i = 0; i < prefsCount; i++) {
                if (!reserveBytes(2)) {
                    return -2;
                }

                String contextName = input.readUTF();
                // readUTF's 2-byte length was reserved above; the name's character count is added
                // here.
                bytesRead += contextName.length();

                if (!reserveBytes(8)) {
                    return -2;
                }

                long fileLen = input.readLong();
                if (!reserveBytes(fileLen)) {
                    return -2;
                }
                // A settings file is restored only when requested, when it isn't the placeholder
                // name, and when its resolved path stays inside the cache folder, so a name
                // containing ../ is skipped. The target preferences are cleared before import, and
                // default maps to the default preferences.
                if(restoreSettings && !contextName.equals("not_included") && isInsideDirectory(internalPrefsDir, new File(internalPrefsDir, contextName + ".xml"))) {
                    File prefsFile = new File(internalPrefsDir, contextName + ".xml");
                    prefsFile.delete();
                    if (DocumentIo.copyStreamToFile(c, buffer, fileLen, prefsFile, input, false)) {
                        SharedPreferences pref;
                        if (contextName.equals("default")) {
                            pref = PreferenceManager.getDefaultSharedPreferences(c);
                        } else {
                            pref = c.getSharedPreferences(contextName, Context.MODE_PRIVATE);
                        }

                        pref.edit().clear().apply();
                        PreferenceFiles.importPrefsFromFile(prefsFile.getAbsolutePath(), pref);
                    }
                } else if(contextName.equals("default") || contextName.equals("not_included")) {
                    File prefsFile = new File(internalPrefsDir, contextName + ".xml");
                    prefsFile.delete();

                    if(DocumentIo.copyStreamToFile(c, buffer, fileLen, prefsFile, input, false)) {
                        try (FileInputStream stream = new FileInputStream(prefsFile)) {
                            Map<String, ?> entries = PreferenceXmlIo.readPreferences(stream);
                            this.storageDir = (String)entries.get("storage_dir");
                        } catch (IOException | XmlPullParserException ignored) {
                        }
                    }
                } else {
                    // Any other entry is skipped so the stream stays aligned.
                    DocumentIo.skipFully(input, buffer, fileLen);
                }
            }

            // After a settings restore, storage settings and pedal settings are reloaded and
            // baseDir follows the restored folder.
            if(prefsCount > 0 && restoreSettings) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                storageDir = prefs.getString("storage_dir", "");

                StorageSettings.load(c, prefs);

                if (library.pedalController != null) {
                    library.pedalController.loadPedalSettings();
                }

                baseDir = StorageSettings.storageDir + "/";

                // In SD-card URI mode, access is checked by writing and deleting tmp.txt; outside
                // that mode success stays false and only the folder check below decides.
                boolean success = false;
                try {
                    if (listener != null && StorageSettings.useSdCardUri) {
                        File testFile = new File(StorageSettings.storageDir, "tmp.txt");
                        StorageFile sf = null;
                        androidx.documentfile.provider.DocumentFile sdCard = StorageSettings.sdCardDocument;
                        if(sdCard != null) {
                            sf = new StorageFile(testFile, false, true);
                        }

                        if (sf != null) {
                            try {
                                sf.openOutputStream(contextRef.get()).close();
                                success = true;
                            } catch (Exception e) {
                            }

                            sf.delete();
                        }
                        if (!success) {
                            listener.onWaitForStorage();
                            // Blocks until handleSdCardResult calls notify on this same object.
                            synchronized (this) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                }
                            }

                            if (cancelled) {
                                return -5;
                            }

                            // After access is granted, a folder other than the SD root counts as
                            // usable only if it exists.
                            if (!StorageSettings.storageDir.equals(StorageSettings.sdCardRoot)) {
                                sf = new StorageFile(new File(StorageSettings.storageDir), true, true);
                                success = sf != null && sf.exists();
                            }
                        }
                    }
                } catch (Exception e) {
                }

                File file = null;
                try {
                    file = new File(StorageSettings.storageDir);
                } catch (Exception e) {
                }

                // Revert if the restored storage directory can't be used
                if (!success && (file == null || !file.exists() && !file.mkdirs())) {
                    StorageSettings.storageDir = originalStorage;
                    StorageSettings.useSdCardUri = originalUseSd;
                    StorageSettings.sdCardUriString = originalUriString;
                    StorageSettings.sdCardUri = originalUri;
                    StorageSettings.sdCardDocument = originalSd;
                    StorageSettings.sdCardRoot = originalSdRoot;

                    baseDir = StorageSettings.storageDir + "/";
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();

                    editor.putString("storage_dir", StorageSettings.storageDir);
                    editor.putString("storage_sd_card_uri", StorageSettings.sdCardUriString);
                    editor.putBoolean("use_sd_card_uri", StorageSettings.useSdCardUri);
                    editor.putString("storage_sd_card_root", StorageSettings.sdCardRoot);

                    AppUtils.applyPreferences(editor);
                }
            }
        }

        // The wrapper is created only when SD-card URI mode has a document.
        if (StorageSettings.useSdCardUri) {
            if (StorageSettings.sdCardDocument != null) {
                storageFs = new DocumentFileWrapper(StorageSettings.sdCardDocument);
            }
        }

        if (!restoreDatabase()) {
            return -1;
        }

        // Indexed formats start with the first song id, preceded by a marker from level 2 on; with
        // no marker the backup reports no songs and returns 0.
        nextSongIndex = -1;
        hasSongIndex = formatVersion != BackupRestorer.def_format_version_4;

        if(hasSongIndex) {
            if(formatVersion >= BackupRestorer.def_format_version_2 && !seekEndMarker()) {
                if(listener != null) {
                    listener.onError(c.getString(StringResourceIds.no_backup_songs));
                }
                return 0;
            }

            if(!reserveBytes(8)) {
                return -2;
            }
            nextSongIndex = (int)input.readLong();
        }

        return processSongs();
    }

    /**
     * Stores the options and reads the header int, charging 4 bytes for it. Each of the five
     * accepted values picks one format level, from the smallest value giving level 0 to the
     * largest giving level 4; any other value or a read error sets failed and returns false.
     */
    public boolean begin(DataInputStream input, int importMode, boolean relativePaths, boolean cleanOrphans, long sizeLimit, boolean restoreSettings) {
        this.input = input;
        this.importMode = importMode;
        this.useRelativePaths = relativePaths;
        this.cleanOrphans = cleanOrphans;
        this.sizeLimit = sizeLimit;
        this.restoreSettings = restoreSettings;

        if(!reserveBytes(4)) {
            failed = true;
            return false;
        }

        formatVersion = BackupRestorer.def_format_version_1;
        boolean invalid = false;
        try {
            final int fileVersion = input.readInt();
            if (fileVersion == 1234567890) {
                this.formatVersion = BackupRestorer.def_format_version_4;
            } else if (fileVersion == 1234567891) {
                this.formatVersion = BackupRestorer.def_format_version_3;
            } else if (fileVersion == 1234567892) {
                this.formatVersion = BackupRestorer.def_format_version_2;
            } else if (fileVersion == 1234567893) {
                this.formatVersion = BackupRestorer.def_format_version_1;
            } else if (fileVersion == 1234567894) {
                this.formatVersion = BackupRestorer.def_format_version;
            } else {
                invalid = true;
            }
        } catch (IOException e) {
            invalid = true;
        }

        if (invalid) {
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Handles the document-tree picker result: it stores the tree URI, its root path and document,
     * takes persistable read and write permission, and saves both sets of preference keys. It
     * always notifies the thread waiting in restore, even when no URI came back or a step threw,
     * so that thread wakes and checks storage again.
     */
    @SuppressLint("ApplySharedPref")
    public void handleSdCardResult(Activity parent, Intent data) {
        try {
            Uri uri = null;
            if(parent != null && data != null) {
                uri = data.getData();
                if (uri != null) {
                    StorageSettings.sdCardUriString = uri.toString();
                    StorageSettings.sdCardRoot = StorageUtils.getPathFromTreeUri(parent, uri);
                    StorageSettings.useSdCardUri = true;
                    try {
                        StorageSettings.sdCardUri = Uri.parse(StorageSettings.sdCardUriString);
                    } catch (Exception ignored) {
                    }
                    StorageSettings.sdCardDocument = androidx.documentfile.provider.DocumentFile.fromTreeUri(parent, StorageSettings.sdCardUri);
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    parent.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(parent);
                    SharedPreferences.Editor editor = p.edit();
                    editor.putString("sd_card_uri", StorageSettings.sdCardUriString);
                    editor.putString("sd_card_root", StorageSettings.sdCardRoot);
                    editor.putString("storage_sd_card_uri", StorageSettings.sdCardUriString);
                    editor.putBoolean("use_sd_card_uri", StorageSettings.useSdCardUri);
                    editor.putString("storage_sd_card_root", StorageSettings.sdCardRoot);

                    // commit writes synchronously, so the preferences are stored before the
                    // waiting thread is notified.
                    editor.commit();
                }
            }
        } catch(Exception e) {
        }

        synchronized(this) {
            this.notify();
        }
    }

    /**
     * Mirrors restoreFiles for a song's links, without the old-format renaming. Unlike
     * restoreFiles, each link's 8-byte length is read only after its target is chosen, except in
     * the reuse branch, so the stream order differs between files and links. Most branches set
     * file type 6 and raise pathsRewritten. It returns 1, -2 on the size limit or -5 on cancel.
     */
    int restoreLinks(Song song) throws IOException {
        for (SetlistItem f : song.annotations) {
            if (f.getSourceType() != 0 && f.getSourceType() != 1) {
                continue;
            }

            String path = f.getFilePath();

            boolean resolvePath = true;
            if (path.startsWith("/") || !path.contains(":")) {
                path = FileUtils.resolveCanonicalPath(path);
            } else {
                // Paths in the colon style always count as rewritten.
                pathsRewritten = true;
                if (storageDir != null && storageDir.length() > 0 && path.startsWith(storageDir)) {
                    path = path.replace(storageDir, baseDir).replace('\\', '/');
                    resolvePath = false;
                } else {
                    path = path.replace("\\", "/");
                    int st = path.indexOf(song.title);
                    if (st >= 0) {
                        path = baseDir + path.substring(st);
                    } else {
                        String fileName = FileUtils.getFileName(path);
                        path = baseDir + fileName;
                    }
                }
            }

            if (cancelled) {
                return -5;
            }

            if(useRelativePaths) {
                // reuse a file that was already restored under the same path
                Entry duplicate = fileEntries.get(path);
                // A reused link still consumes its length and payload, and takes its size and date
                // from the earlier file.
                if(duplicate != null) {
                    f.updatePath(duplicate.getFilePath(), duplicate.getSourceType(), duplicate.getFileType());
                    if(!reserveBytes(8)) {
                        return -2;
                    }
                    long fileLen = input.readLong();
                    if(fileLen != 0) {
                        if (!reserveBytes(fileLen)) {
                            return -2;
                        }
                        DocumentIo.skipFully(input, buffer, fileLen);
                    }
                    pathsRewritten = true;
                    File newFile = new File(duplicate.getFilePath());
                    f.setFileSize(newFile.length());
                    f.setDateModified(newFile.lastModified());
                    continue;
                }
            }

            boolean success = true;
            File toFile = null;
            boolean useInternalStorage = false;

            if (importMode == 0) {
                // first check if it's in an application folder that no longer exists
                if (path.contains("com.quabevel.mobilesheets/") && sdCardMode) {
                    // As in restoreFiles, the part after files/ (6 characters) is re-rooted under
                    // baseDir.
                    int st = path.indexOf("files/");
                    if (st >= 0) {
                        String appPath = baseDir + path.substring(st + 6);
                        toFile = new File(appPath);

                        toFile.getParentFile().mkdirs();
                        success = FileUtils.isWritable(toFile);

                        if(success) {
                            f.updatePath(appPath, 1, 6);
                            pathsRewritten = true;
                            path = appPath;
                        }
                    }
                } else if (!path.contains("/")) {
                    // A bare name is an app-private file, resolved with getFileStreamPath.
                    useInternalStorage = true;
                    toFile = contextRef.get().getFileStreamPath(path);
                } else {
                    toFile = new File(path);
                    File parent = toFile.getParentFile();
                    parent.mkdirs();
                    success = FileUtils.isWritable(parent);

                    if(success) {
                        // Update the handle's file path for easy confirmation later
                        if(!path.equals(f.getFilePath())) {
                            f.updatePath(path, 1, 6);
                            pathsRewritten = true;
                        }
                    }
                }
            }

            // Links are never renamed, so the chosen path stands for the unique path below.
            String uniquePath = path;
            // if it's not writable or imported absolute, use the storage dir
            if (resolvePath) {
                if (!success || importMode > 0) {
                    String fileName = FileUtils.getFileName(uniquePath);
                    boolean usePathFs = false;
                    String targetPath = "";
                    //First priority is the old storage directory
                    if ((storageDir != null && uniquePath.startsWith(storageDir)) || uniquePath.startsWith(StorageSettings.storageDir)) {
                        String relativePath;
                        boolean startsWithStorage = storageDir != null && uniquePath.startsWith(storageDir);
                        if (startsWithStorage) {
                            relativePath = uniquePath.replace(storageDir, "");
                        } else {
                            relativePath = uniquePath.replace(baseDir, "");
                        }
                        if (relativePath.contains("/")) {
                            String p = FileUtils.getParentPath(relativePath);
                            targetPath = baseDir + p;

                            FileDeleteTask parentFile = new FileDeleteTask(new File(targetPath), true, true, storageFs);

                            FileDeleteTask testFile = new FileDeleteTask(new File(parentFile.getDirectory(), String.valueOf(System.currentTimeMillis())), false, true, storageFs);
                            if (testFile.tryCreate()) {
                                testFile.createNow();
                                usePathFs = true;
                            }

                            if (!targetPath.endsWith("/")) {
                                targetPath = targetPath + "/";
                            }

                            targetPath = targetPath + fileName;


                        } else {
                            targetPath = baseDir + fileName;
                            usePathFs = true;
                        }
                    }

                    // Any relocation marks the song for an audio save, whatever target is chosen.
                    pathsRewritten = true;

                    if(importMode < 3) {
                        if (usePathFs) {
                            f.updatePath(targetPath, 1, 6);
                        } else if (sdCardMode) {
                            if (useRelativePaths) {
                                String dirPath = baseDir + songDirName;
                                File parent = new File(dirPath);
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }
                                targetPath = dirPath + fileName;
                            } else {
                                targetPath = baseDir + fileName;
                            }

                            f.updatePath(targetPath, 1, 6);
                        } else {
                            targetPath = FileUtils.getCanonicalPathSafe(contextRef.get().getFileStreamPath(fileName));
                            f.updatePath(fileName, 0, 6);
                            useInternalStorage = true;
                        }
                    } else {
                        targetPath = FileUtils.getCanonicalPathSafe(contextRef.get().getFileStreamPath(fileName));
                        f.updatePath(fileName, 0, 6);
                        useInternalStorage = true;
                    }
                    toFile = new File(targetPath);
                }
            } else {
                toFile = new File(uniquePath);
                f.updatePath(uniquePath, 1, f.getFileType());
            }

            if(useRelativePaths) {
                // In relative mode the link is registered for reuse even when no target file was
                // chosen.
                fileEntries.put(uniquePath, f);
            }

            if(!reserveBytes(8)) {
                return -2;
            }

            long length = 0;
            try {
                length = input.readLong();
            } catch(Exception e) {
                e.printStackTrace();
                // The error is rethrown after printing, so it leaves processSongs through the
                // finally block that saves the database.
                throw e;
            }

            if (toFile != null) {
                if (length > 0L) {
                    if (toFile.exists()) {
                        FileUtils.deleteWithCallback(toFile, storageFs);
                    }

                    if (!reserveBytes(length)) {
                        return -2;
                    }

                    if(DocumentIo.copyStreamToFileWithCache(contextRef.get(), buffer, length, toFile, input, useInternalStorage, storageFs)){
                        // SUCCESS
                    } else {
                        changed = true;
                    }

                    f.setFileSize(toFile.length());

                    // A stored date wins; when it is 0 or less, the link takes the new file's
                    // date.
                    if (f.getDateModified() > 0) {
                        toFile.setLastModified(f.getDateModified());
                    } else {
                        f.setDateModified(toFile.lastModified());
                    }
                }
            } else {
                if(length > 0L) {
                    // Skipped bytes are still charged to keep the total and the stream position
                    // right.
                    if (!reserveBytes(length)) {
                        return -2;
                    }

                    DocumentIo.skipFully(input, buffer, length);
                }
            }
        }

        return 1;
    }


    /**
     * Takes effect only at checkpoints: each file or link, each mark/reset attempt, the start of
     * restoreDatabase and after the storage wait. A thread blocked in the storage wait stays
     * blocked until handleSdCardResult notifies it.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Both paths are made canonical, and a separator is added to the folder, so for folder
     * /a/cache the file /a/cache2/x is not accepted. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the restore saw skipped data, missing songs or failed copies.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * For formats below 3, strips a leading index_ from the base name and every trailing _index.
     * For song 7 with base name 7_score_7_7 and extension pdf, the prefix step gives
     * /d/score_7_7.pdf, and the loop then gives score_7 and then score, ending at /d/score.pdf.
     * Any exception returns the path unchanged.
     */
    String uniquePath(int songIndex, String path) {
        if(formatVersion >= BackupRestorer.def_format_version_1) {
            return path;
        } else {
            try {
                String prefix = songIndex + "_";
                String suffix = "_" + songIndex;
                File f = new File(path);
                String fileName = FileUtils.getFileName(path);
                String baseName = FileUtils.getBaseName(fileName, false);
                String ext = FileUtils.getFileExtension(fileName);

                // remove suffixes that could mess up duplication
                if(ext.endsWith(suffix)) {
                    ext = ext.substring(0, ext.length() - suffix.length());
                }

                String newName = path;
                if(baseName.startsWith(prefix)) {
                    baseName = baseName.substring(prefix.length());

                    newName = f.getParent() + "/" + baseName + "." + FileUtils.getFileExtension(fileName);
                }

                boolean needsFix = false;

                // clean duplicated suffixes
                do {
                    needsFix = false;
                    // Cuts at the last underscore, which removes exactly one _index per pass.
                    if (baseName.endsWith(suffix)) {
                        needsFix = true;
                        baseName = baseName.substring(0, baseName.lastIndexOf('_'));
                        newName = f.getParent() + "/" + baseName + "." + ext;
                    }
                } while(needsFix);

                return newName;

            } catch(Exception e) {
                return path;
            }
        }

    }

    /**
     * Called synchronously from whichever thread runs the restore. After onWaitForStorage,
     * something must call handleSdCardResult to wake that thread.
     */
    public interface RestoreListener {
        void onError(String error);
        void onSongRestored(Song song, int index);
        void onDone();
        void onDbChanged();
        void onStatus(String status);
        void onWaitForStorage();
    }
}
