/*
 * Keeps a song library in SQLite and mirrors it in memory. A subclass must open database;
 * loadSongs then fills songsById, with each song's files, audio and tempos gathered into id-keyed
 * maps first, and the category, setlist, recent and bookmark loaders resolve their join-table ids
 * against it. Per-song loaders fill text display, crop, zoom, MIDI, smart-button, metronome and
 * annotation detail. In-memory objects carry row ids in fields such as currentPage, groupId,
 * startPage, pageIndex, position, channel and pageId; saves update by that id when it is
 * non-negative and insert otherwise. Paths are stored relative to getRootPath and resolved on
 * load.
 */
package com.quabevel.mobilesheetspro.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScrollSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.FreehandAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.OvalShape;
import com.quabevel.mobilesheetspro.ui.annotations.PolylineAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.ShapeRectAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StrokedShape;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Subclasses supply saveAnnotationPage and deleteSetlist2. Nothing here assigns the database
 * field, so a subclass must set and open it before any load or save runs.
 */
public abstract class SongDatabase2 {
    /**
     * Handle behind every query. isOpen checks it for null before asking the handle, while most
     * methods call it directly and assume it is open.
     */
    SQLiteDatabase database;
    public boolean modified = false;
    /**
     * Set once in the constructor. loadGenres, loadArtists and loadBooks show it in place of a
     * name stored as an empty string.
     */
    final String emptyLabel;
    /**
     * Point array passed to each annotation constructor. loadAnnotationPoints replaces it with a
     * new array sized to the stored blob, so it must run for an annotation before that
     * annotation's loader reads this field.
     */
    float[] pointBuffer = new float[4096];
    public boolean busy = false;
    /**
     * When true, resolvePath prefixes stored paths with the root and makeRelativePath strips it
     * again. When false, both return the path unchanged.
     */
    public boolean pathsRelative = true;
    /**
     * Holds the text of the most recent caught exception in many load and save methods. Later
     * failures overwrite it and a success does not reset it.
     */
    String lastError;
    /**
     * Explicit root directory. While null, getRootPath builds the root from StorageSettings, and
     * loadSongs may run detectRootPath to fill it.
     */
    public String rootPath = null;
    /**
     * Id-keyed caches, one per item kind. The load* methods fill them from the tables, the add*
     * methods register new rows, and join-table ids from queryRelatedIds and loadRelatedItems are
     * resolved through them.
     */
    public SparseArray<SourceList> sourceTypesById = new SparseArray<>();
    /**
     * Every loader that links songs reads this map, so loadSongs must fill it before categories,
     * setlists, recent items or library bookmarks are loaded. Otherwise their song ids find
     * nothing.
     */
    public SparseArray<Song> songsById = new SparseArray<>();
    public SparseArray<Artist> artistsById = new SparseArray<>();
    public SparseArray<Book> booksById = new SparseArray<>();
    public SparseArray<Genre> genresById = new SparseArray<>();
    public SparseArray<CustomGroup> customGroupsById = new SparseArray<>();
    public SparseArray<Composer> composersById = new SparseArray<>();
    public SparseArray<Key> keysById = new SparseArray<>();
    public SparseArray<Signature> signaturesById = new SparseArray<>();
    public SparseArray<Year> yearsById = new SparseArray<>();
    public SparseArray<Setlist> setlistsById = new SparseArray<>();
    public SparseArray<Collection> collectionsById = new SparseArray<>();
    /**
     * Weak so the database object does not keep an Activity alive. Callers such as
     * onCreateDatabase and loadAnnotations check for a cleared reference and skip the work that
     * needs a context.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Receives the create and upgrade progress events. upgradeDatabase sets it to null while the
     * create step runs so that only the upgrade events reach it.
     */
    DatabaseListener listener;

    /**
     * onCreateStarted and onCreateFinished bracket onCreateDatabase, and onUpgradeStarted and
     * onUpgradeFinished bracket upgradeDatabase. The finish calls report success or failure.
     */
    public static interface DatabaseListener {
        public void onDatabaseError();

        public void onCreateStarted();

        public void onUpgradeStarted();

        public void onLoadStarted();

        public void onCreateFinished(boolean success);

        public void onUpgradeFinished(boolean success);
    }

    /**
     * String.replace changes every ".db" in the name, for example "songs.db" to
     * "songs_auto_backup.db". A name without ".db" is returned unchanged.
     */
    public static String toAutoBackupName(String originalName) {
        return originalName.replace(".db", "_auto_backup.db");
    }

    /**
     * Same rule as toAutoBackupName with a second suffix: "songs.db" becomes
     * "songs_auto_backup_2.db".
     */
    public static String toSecondBackupName(String originalName) {
        return originalName.replace(".db", "_auto_backup_2.db");
    }

    /**
     * Appends SQLite's rollback journal suffix, so "songs.db" gives "songs.db-journal", the file
     * that sits next to the database while a transaction is open.
     */
    public static String toJournalName(String originalName) {
        return originalName + "-journal";
    }

    public void setListener(DatabaseListener listener) {
        this.listener = listener;
    }

    public void setPathsRelative(boolean pathsRelative) {
        this.pathsRelative = pathsRelative;
    }

    /**
     * Android-style database handles count references, and close() releases one of them. So
     * close() is repeated until isOpen reports false, and an exception ends the loop so it cannot
     * spin forever.
     */
    public void closeDatabase() {
        while (isOpen()) {
            try {
                database.close();
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Writes only the layout fields of one SmartButtons row, found by b.groupId: colorValue into
     * Page, originX into XPos and originY into YPos. The transaction commits once the update
     * returns, and true comes back whether or not a row matched.
     */
    public boolean updateSmartButtonLayout(DrawElement b) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("Page", b.colorValue);
            values.put("XPos", b.originX);
            values.put("YPos", b.originY);
            String[] whereArgs = {String.valueOf(b.groupId)};
            database.update("SmartButtons", values, "Id = ?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Stores only a weak reference to the context. The context is still used right away to read
     * the blank-label string resource.
     */
    public SongDatabase2(Context c, DatabaseListener listener) {
        contextRef = new WeakReference<>(c);
        this.listener = listener;
        // The blank resource text is wrapped in angle brackets, giving "<" + text + ">". This is
        // the label the loaders show for empty names.
        emptyLabel = "<" + c.getString(StringResourceIds.blank) + ">";
    }

    /**
     * Inserts a Genres row through insertNamedItem, which stamps DateCreated and LastModified with
     * ts. It builds the Genre with the same ts so memory matches the row, and registers it under
     * its new row id. Returns null when the insert fails.
     */
    public Genre addGenre(String name) {
        if (name.length() == 0) { //not allowed to add empty values
            return null;
        } else {
            Genre g = null;
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Genres", "Type", name, ts);
            if (index >= 0) {
                g = new Genre(index, name);
                g.createdTime = ts;
                g.modifiedTime = ts;
                genresById.put(index, g);
            }
            return g;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * An explicit rootPath, already given its trailing separator by setRootPath, wins. Otherwise
     * the result depends on StorageSettings.storageDir: empty or null falls back to
     * storagePathOverride plus "/", a leading '/' adds "/", and anything else is treated as a
     * Windows-style root and gets "\". For example, "C:\Music" becomes "C:\Music\".
     */
    public String getRootPath() {
        if (rootPath != null) {
            return rootPath;
        } else {
            if (StorageSettings.storageDir == null || StorageSettings.storageDir.length() == 0)
                return StorageSettings.storagePathOverride + "/";

            if (StorageSettings.storageDir.charAt(0) == '/')
                return StorageSettings.storageDir + "/";
            else
                return StorageSettings.storageDir + "\\";
        }
    }

    /**
     * Same pattern as addGenre for the SourceType table's Type column. The in-memory SourceList
     * gets the row id and the shared timestamp and goes into sourceTypesById.
     */
    public SourceList addSourceType(String name) {
        if (name.length() == 0) { //not allowed to add empty values
            return null;
        } else {
            SourceList ma = null;
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("SourceType", "Type", name, ts);
            if (index >= 0) {
                ma = new SourceList(index, name);
                ma.createdTime = ts;
                ma.modifiedTime = ts;
                sourceTypesById.put(index, ma);
            }
            return ma;
        }
    }

    /**
     * Guards the many callers that may run after closeDatabase or before a subclass opens the
     * handle.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Asks SQLite to refresh its query-planner statistics. Any failure, such as a closed handle,
     * is swallowed because the optimisation is optional.
     */
    public void optimizeDatabase() {
        try {
            database.execSQL("PRAGMA optimize;");
        } catch (Exception e) { /*eat errors here*/ }
    }

    /**
     * Saves the display settings of every ChordPro or text file in the given songs in one
     * transaction. insert is true, so files with no settings row yet get one.
     */
    public boolean saveSongFileSettings(ArrayList<Song> songs) {
        database.beginTransaction();
        try {
            for (Song s : songs) {
                for (PdfHandle p : s.songs) {
                    if ((p.isChordProFile() || p.isTextFile())) {
                        saveFileDisplaySettings(s.index, p, true);
                    }
                }
            }
            // When an exception reaches the catch, setTransactionSuccessful is never called, so
            // endTransaction rolls back every settings row written for all the songs. The method
            // still returns true.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            lastError = e.toString();
        }
        database.endTransaction();

        return true;
    }

    /**
     * Adds the trailing separator that matches the root's style, for example "/sdcard/Sheets"
     * becomes "/sdcard/Sheets/" and "D:\Music" becomes "D:\Music\". resolvePath and
     * makeRelativePath then join and strip paths without adding separators of their own.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
        if (this.rootPath != null) {
            if (this.rootPath.charAt(0) == '/') {
                if (!this.rootPath.endsWith("/")) this.rootPath += "/";
            } else {
                if (!this.rootPath.endsWith("\\")) this.rootPath += "\\";
            }
        }
    }

    /**
     * Ids of the songs linked to one Year, read from YearsSongs in insertion order. The result is
     * null rather than empty when the year has no songs.
     */
    protected int[] getYearSongIds(int typeId) {
        return queryRelatedIds(typeId, "YearsSongs", "SongId", "YearId", "Id");
    }

    /**
     * saveSongPage calls this with page.y as currentPage, after the zoom, crop, beat and bookmark
     * rows for that page are written.
     */
    public abstract boolean saveAnnotationPage(Song song, AnnotationLayers annotations, int currentPage);

    /**
     * deleteSetlist calls this after its own transaction has written the radius of every link in
     * the setlist's songs.
     */
    public abstract boolean deleteSetlist2(Setlist setlist);

    /**
     * Runs only when the song's settings have a stored row id (pageIndex at least 0), and then
     * deletes every SongDisplaySettings row for the song. layoutSettings is cleared even when no
     * row was deleted; the result reports whether any row went away.
     */
    public boolean deleteSongDisplaySettings(Song song) {
        if (song != null && song.layoutSettings != null && song.layoutSettings.pageIndex >= 0) {
            int i = database.delete("SongDisplaySettings", "SongId = ?", new String[]{String.valueOf(song.index)});
            song.layoutSettings = null;
            return i > 0;
        }
        return false;
    }

    /**
     * The viewSettings fields stand for AutoScroll columns: endPage holds the song id and
     * startPage holds the row id. A song without settings gets a clone of the global defaults. The
     * method then tries insert, update, and insert again, so a row whose stored id no longer
     * exists is recreated.
     */
    public boolean saveAutoScroll(Song song) {
        ContentValues values = new ContentValues();
        boolean newEntry = song.viewSettings == null;
        if (newEntry) {
            // The defaults are cloned rather than shared, so the row id written into startPage
            // below belongs to this song alone.
            song.viewSettings = ScrollSettings.scrollConfig.clone();
        }
        // endPage is overwritten with the song id on every save, so a clone taken from another
        // song's settings still writes this song's SongId.
        song.viewSettings.endPage = song.index;
        values.put("SongId", song.viewSettings.endPage);
        values.put("Behavior", song.viewSettings.scrollMode);
        values.put("PauseDuration", song.viewSettings.maxSpeed);
        values.put("Speed", song.viewSettings.stepSize);
        // Scroll mode 3 stores baseInterval in FixedDuration; every other mode stores minInterval.
        // For example, mode 3 with baseInterval 30 writes 30 whatever minInterval holds.
        if (song.viewSettings.scrollMode == 3) {
            values.put("FixedDuration", song.viewSettings.baseInterval);
        } else {
            values.put("FixedDuration", song.viewSettings.minInterval);
        }
        values.put("ScrollPercent", song.viewSettings.startDelay);
        values.put("ScrollOnLoad", song.viewSettings.loop ? 1 : 0);
        values.put("TimeBeforeScroll", song.viewSettings.maxInterval);

        // New settings, or settings that never got a row (startPage below 0), are inserted, and
        // the row id goes into startPage. If that insert fails, the code falls through to the
        // update attempt.
        if (newEntry || song.viewSettings.startPage < 0) {
            long index = database.insert("AutoScroll", null, values);
            if (index >= 0) {
                song.viewSettings.startPage = (int) index;
                return true;
            }
        }

        // Existing settings update their row by id. Zero changed rows means the row is gone, so
        // the last step inserts a replacement.
        if (song.viewSettings.startPage >= 0) {
            int changeCount = database.update("AutoScroll", values, "Id = ?", new String[]{String.valueOf(song.viewSettings.startPage)});

            if (changeCount > 0) {
                return true;
            }
        }

        // Only settings that already existed reach this insert, which recreates a missing row and
        // stores its new id.
        if (!newEntry) {
            long index = database.insert("AutoScroll", null, values);
            if (index >= 0) {
                song.viewSettings.startPage = (int) index;
                return true;
            }
        }

        return false;
    }

    /**
     * The song's dirty flag is what AutoStartAudio stores; loadSongs reads the column back into
     * dirty, so the two stay paired.
     */
    public boolean saveAutoStartAudio(Song s) {
        ContentValues values = new ContentValues();
        values.put("AutoStartAudio", s.dirty ? 1 : 0);
        String[] whereArgs = {String.valueOf(s.index)};

        return database.update("Songs", values, "Id = ?", whereArgs) > 0;
    }

    /**
     * Replaces all of a song's crop rows: one delete, then one insert per page that has a crop.
     * Pages with a null crop get no row, and loadCrops leaves such pages without a crop.
     */
    public boolean saveCrops(Song s) {
        try {
            database.beginTransaction();
            String cropSongIdArg = String.valueOf(s.index);
            // The delete runs inside the transaction, so a failure in any later insert rolls it
            // back and the old crops survive.
            database.delete("Crop", "SongId = ?", new String[]{cropSongIdArg});
            // One ContentValues is reused for every page. SongId is set once, and each loop pass
            // overwrites the remaining keys before its insert.
            ContentValues cv = new ContentValues();
            cv.put("SongId", s.index);
            for (PageSettings p : s.pages) {
                if (p.crop == null) continue;
                cv.put("Page", p.y);
                cv.put("Left", p.crop.left);
                cv.put("Top", p.crop.top);
                cv.put("Right", p.crop.right);
                cv.put("Bottom", p.crop.bottom);
                cv.put("Rotation", p.rotation);

                database.insert("Crop", null, cv);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        } catch (Exception e) {
            database.endTransaction();
            lastError = e.toString();
            return false;
        }
    }

    /**
     * In songNotes, groupId holds the SongNotes row id, name the note text, and enabled, sortMode,
     * minValue and maxValue the other columns. Notes with empty text are deleted instead of saved.
     * Returns false only when the song has no notes object or the write fails.
     */
    public boolean saveSongNotes(Song song) {
        if (song.songNotes == null) return false;

        // Emptied notes remove their row if one was stored, and songNotes becomes null. A later
        // load therefore finds no notes for the song.
        if (song.songNotes.name.length() == 0) {
            if (song.songNotes.groupId >= 0) {
                database.delete("SongNotes",
                        "Id = ?",
                        new String[]{String.valueOf(song.songNotes.groupId)});
            }
            song.songNotes = null;
            return true;
        }

        ContentValues values = new ContentValues();
        values.put("ShowNotesOnLoad", song.songNotes.enabled ? 1 : 0);
        values.put("DisplayTime", song.songNotes.sortMode);
        values.put("Notes", song.songNotes.name);
        values.put("TextSize", song.songNotes.minValue);
        values.put("Alignment", song.songNotes.maxValue);
        values.put("SongId", song.index);

        try {
            // A known row id is updated first. If no row changed, the notes fall through to an
            // insert that creates a new row.
            if (song.songNotes.groupId >= 0) {
                int updates = database.update("SongNotes",
                        values,
                        "Id = ?",
                        new String[]{String.valueOf(song.songNotes.groupId)});

                if (updates > 0) return true;
            }

            // insert returns -1 on failure, and that value goes into groupId, so the next save
            // tries an insert again.
            long insertIndex = database.insert("SongNotes",
                    null,
                    values);
            song.songNotes.groupId = (int) insertIndex;

            return insertIndex >= 0;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }

    }

    /**
     * Sets the song's LastModified to now. The in-memory modifiedTime changes before the update,
     * so it is advanced even when no row matches or the update throws.
     */
    public boolean touchSong(Song s) {
        try {
            long ts = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            // The same value goes to memory and to the row, keeping the two timestamps equal after
            // a successful update.
            s.modifiedTime = ts;
            cv.put("LastModified", s.modifiedTime);

            String[] whereArgs = {String.valueOf(s.index)};
            int data = database.update("Songs", cv, "Id = ?", whereArgs);

            return data > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Rewrites every Links row of the song from s.highlights in one transaction. insertLink gives
     * each link its new row id in pageId.
     */
    public boolean saveSongLinks(Song s) {
        try {
            database.beginTransaction();
            // Deleting first means links removed in memory disappear from the table, and kept
            // links get fresh ids from the inserts below.
            database.delete("Links", "SongId = ?", new String[]{String.valueOf(s.index)});


            for (PageTransform link : s.highlights) {
                insertLink(link);
            }

            // The timestamp update runs inside the same transaction, so it commits or rolls back
            // together with the links.
            touchSong(s);

            database.setTransactionSuccessful();
            database.endTransaction();

            return true;
        } catch (Exception e) {
            // A failure may come before or after the transaction began, so it is ended only when
            // one is open, and ending it without success rolls it back.
            if (database.inTransaction()) database.endTransaction();
            return false;
        }
    }

    /**
     * metronome.id is the MetronomeSettings row id. Below 0, insertMetronomeSettings creates the
     * row and stores its id; otherwise the row is updated. The boolean flags are stored as 1 or 0.
     */
    public boolean saveMetronomeSettings(Song song) {
        SongState f = song.metronome;
        if (f.id < 0) {
            return insertMetronomeSettings(song);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("SongId", song.index);
            cv.put("Sig1", f.sig1);
            cv.put("Sig2", f.sig2);
            cv.put("Subdivision", f.subdivision);
            cv.put("SoundFX", f.soundFx);
            cv.put("AccentFirst", f.accentFirst ? 1 : 0);
            cv.put("AutoStart", f.autoStart ? 1 : 0);
            cv.put("CountIn", f.countIn ? 1 : 0);
            cv.put("NumberCount", f.numberCount);
            cv.put("AutoTurn", f.autoTurn ? 1 : 0);
            String[] whereArgs = {String.valueOf(f.id)};
            int i = database.update("MetronomeSettings", cv, "Id = ?", whereArgs);
            return i > 0;
        }
    }


    /**
     * layoutSettings.pageIndex holds the SongDisplaySettings row id. Below 0 a row is inserted and
     * its id (or -1) stored back; otherwise the row is updated by id. The boolean fields are
     * stored as 1 or 0, and exceptions leave the result false.
     */
    public boolean saveSongDisplaySettings(Song song) {
        boolean result = false;
        if (song != null && song.layoutSettings != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("SongId", song.index);
                PageLayout settings = song.layoutSettings;
                cv.put("UseDefaultAdapter", settings.showHeader ? 1 : 0);
                cv.put("PortraitAdapterType", settings.headerMargin);
                cv.put("LandscapeAdapterType", settings.footerMargin);
                cv.put("UseDefaultScaleMode", settings.showFooter ? 1 : 0);
                cv.put("PortraitScaleMode", settings.columns);
                cv.put("LandscapeScaleMode", settings.rows);

                // Storing the insert result right away keeps later saves on the update path. A
                // failed insert stores -1, so the next call tries to insert again.
                if (song.layoutSettings.pageIndex < 0) {
                    song.layoutSettings.pageIndex = (int) database.insert("SongDisplaySettings", null, cv);
                    result = song.layoutSettings.pageIndex >= 0;
                } else {
                    String[] whereArgs = {String.valueOf(song.layoutSettings.pageIndex)};
                    int activitiesAffected = database.update("SongDisplaySettings", cv, "Id = ?", whereArgs);

                    result = activitiesAffected > 0;
                }
            } catch (Exception e) {
                lastError = e.toString();
            }
        }

        return result;
    }

    /**
     * Adds each default genre name from the string resources unless a Genres row with that Type
     * already exists. Running it against a table that already holds some defaults therefore adds
     * only the missing names.
     */
    private void insertDefaultGenres(Context c, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        Resources res = c.getResources();
        String[] genres = res.getStringArray(ResourceIds.default_genres);
        for (String s : genres) {
            String[] selectArgs = {s};
            // The lookup is exact, so a default whose text differs only in case from an existing
            // genre is still inserted.
            Cursor cursor = db.query("Genres", new String[]{"Id"}, "Type = ?", selectArgs, null, null, null);
            if (!cursor.moveToFirst()) {
                values.put("Type", s);
                db.insert("Genres", null, values);
            }

            // The cursor is closed for every name, whether or not a row was inserted.
            cursor.close();
        }
    }

    /**
     * Guesses the shared root of the stored file paths. Each character position of every path
     * votes for a character. Positions are accepted left to right while one character holds at
     * least 80% of all files. The result is cut back to its last separator and the trailing
     * separator removed before it goes into StorageSettings.storageDir.
     */
    protected void detectRootPath() {
        try {
            ArrayList<String> files = new ArrayList<>();
            Cursor fileCursor = null;
            try {
                // Paths are read in Id order. Unreadable rows are skipped, and a failing query
                // keeps whatever paths were collected so far.
                fileCursor = database.query("Files", new String[]{"Path"}, null, null, null, null, "Id");
                if (fileCursor.moveToFirst()) {
                    do {
                        try {
                            files.add(fileCursor.getString(0));
                        } catch (Exception e) {

                        }

                    } while (fileCursor.moveToNext());
                }
            } catch (Exception e) {
                // continue with the paths read so far
            }

            if (fileCursor != null) fileCursor.close();
            //for each file, let's count the individual letters
            ArrayList<SparseIntArray> letters = new ArrayList<>(128);

            // letters.get(i) counts how many paths have each character at position i. Shorter
            // paths stop voting past their end, but the 80% threshold below still divides by the
            // total number of files.
            for (String path : files) {
                int len = path.length();
                for (int i = 0; i < len; i++) {
                    char c = path.charAt(i);
                    // Positions are visited in order from 0, so the list only ever needs to grow
                    // by one slot here.
                    if (letters.size() == i) {
                        letters.add(new SparseIntArray());
                    }

                    SparseIntArray letterArray = letters.get(i);
                    int letterCount = letterArray.get(c);
                    letterArray.put(c, letterCount + 1);
                }
            }

            //Let's go through these, and just append the most popular letter assuming it represents more than 80% of total files
            StringBuilder rootPathBuilder = new StringBuilder(128);
            // Example: "/sdcard/Music/a.pdf", "/sdcard/Music/b.pdf" and "/sdcard/Other/c.pdf".
            // Positions 0 to 7 agree on "/sdcard/" with 3 votes each. At position 8, 'M' has 2
            // votes, which is below 0.8 × 3 = 2.4, so the scan stops with "/sdcard/".
            for (SparseIntArray array : letters) {
                int maxChar = -1;
                int maxCharCount = 0;
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    int b = array.valueAt(i);
                    if (b > maxCharCount) {
                        // maxChar is a slot index into the sparse array, not a character. keyAt
                        // turns it back into the character below. The strict > means a tie goes to
                        // the lowest character code, since the keys are kept sorted.
                        maxChar = i;
                        maxCharCount = b;
                    }
                }

                if (maxChar == -1) break;

                // The first position without an 80% majority ends the prefix. Every later position
                // is ignored even if it would agree again.
                if (maxCharCount < 0.8 * files.size()) break; //too varied here - let's end

                rootPathBuilder.append((char) array.keyAt(maxChar));
            }

            //Now, let's go backwards in the stringbuilder and remove anything after the last slash
            for (int i = rootPathBuilder.length(); i > 0; i--) {
                if (rootPathBuilder.charAt(i - 1) == '/' || rootPathBuilder.charAt(i - 1) == '\\')
                    break;
                rootPathBuilder.deleteCharAt(i - 1);
            }

            StorageSettings.storageDir = rootPathBuilder.toString();

            //get rid of a trailing slash
            if (StorageSettings.storageDir.endsWith("/") || StorageSettings.storageDir.endsWith("\\"))
                StorageSettings.storageDir = StorageSettings.storageDir.substring(0, StorageSettings.storageDir.length() - 1);

        } catch (Exception e) {
            // Any unexpected failure falls back to the override directory, the same value
            // getRootPath uses when storageDir is empty.
            StorageSettings.storageDir = StorageSettings.storagePathOverride;
        }


    }

    /**
     * Inserts into the Key table's Name column through insertNamedItem and registers the Key under
     * its row id with matching timestamps. Returns null for an empty name or a failed insert.
     */
    public Key addKey(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Key", "Name", name, ts);
            Key lab = null;
            if (index >= 0) {
                lab = new Key(index, name);
                lab.createdTime = ts;
                lab.modifiedTime = ts;
                keysById.put(index, lab);
            }
            return lab;
        }
    }

    /**
     * Years follow the same pattern, using the Years table and yearsById.
     */
    public Year addYear(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Years", "Name", name, ts);
            Year lab = null;
            if (index >= 0) {
                lab = new Year(index, name);
                lab.createdTime = ts;
                lab.modifiedTime = ts;
                yearsById.put(index, lab);
            }
            return lab;
        }
    }


    /**
     * Loads every Signature row ordered by Name into the list and into signaturesById, skipping
     * null names. Song links come from getSignatureSongIds, which returns null for a signature
     * without songs, and they resolve against songsById, which must already be filled.
     */
    protected void loadSignatures(ArrayList<Signature> keys) {
        Cursor cursor = database.query("Signature", new String[]{"Id", "Name", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        int[] songIndices = getSignatureSongIds(index);
                        Signature l = new Signature(index, name, songIndices, songsById);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        keys.add(l);
                        signaturesById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Builds every Song from the Songs table ordered by Title and registers it in songsById.
     * Files, audio files and tempos are first loaded for all songs into maps keyed by song id, so
     * each song is joined with three lookups instead of three queries.
     */
    protected boolean loadSongs(ArrayList<Song> songs) {
        // detect the storage root if none is known
        if (rootPath == null && (StorageSettings.storageDir == null || StorageSettings.storageDir.length() == 0)) {
            // Root detection runs only when neither an explicit root nor a stored one exists. It
            // must come first, because getSongFilesById resolves every stored path against the
            // root.
            detectRootPath();
        }
        SparseArray<ArrayList<PdfHandle>> filesById = getSongFilesById();
        SparseArray<ArrayList<SetlistItem>> audioById = loadAudioFilesById();
        SparseArray<IntList> tempoById = loadTemposBySongId();
        Cursor type = database.query("Songs", new String[]{"Id", "Title", "SortTitle", "Difficulty", "Keywords", "Custom", "Custom2", "Stars", "CreationDate", "LastModified", "Duration", "LastPage", "AutoStartAudio", "SongId"}, null, null, null, null, "Title");

        boolean unlocked = AppSettings.isUnlocked();
        if (type.moveToFirst()) {
            do {
                try {
                    int index = type.getInt(0);
                    if (index >= 0) {
                        // The constructor arguments follow the projection order from Title through
                        // LastPage, and the last argument is column 13 (SongId). saveSong builds
                        // its copies in the same order.
                        Song song = new Song(index, type.getString(1), type.getString(2), type.getInt(3), type.getString(4), type.getString(5), type.getString(6), type.getInt(7), type.getLong(8), type.getLong(9), type.getInt(10), type.getInt(11), type.getInt(13));

                        // AutoStartAudio goes into dirty; saveAutoStartAudio and saveSong write
                        // dirty back to the same column.
                        song.dirty = type.getInt(12) > 0;

                        ArrayList<SetlistItem> audioFiles = audioById.get(index);
                        if (audioFiles != null) song.annotations = audioFiles;

                        ArrayList<PdfHandle> files = filesById.get(index);
                        if (files != null) {
                            for (PdfHandle pdf : files) {
                                // Files arrive in Files Id order, which is the order saveSongFiles
                                // inserted them, so the song's file order is kept.
                                song.addSong(pdf, false);
                            }
                        }

                        IntList tempos = tempoById.get(index);
                        if (tempos != null) {
                            song.tempos = tempos;
                        }

                        // refresh runs after files and tempos are attached, so it sees the
                        // complete song.
                        song.refresh();
                        songs.add(song);

                        songsById.put(song.index, song);
                    }
                } catch (Exception e) {
                    lastError = e.toString();
                    e.printStackTrace();
                }
            } while (type.moveToNext() && (!unlocked || songs.size() < 8));
        }

        type.close();
        return true;
    }

    /**
     * Returns the bookmarks flagged ShowInLibrary. The projection is null, so columns are read by
     * position and depend on the Bookmarks table's column order. Column 1 is looked up in
     * songsById, so songs must be loaded first or the song stays null.
     */
    public ArrayList<ListEntry> getLibraryBookmarks() {
        Cursor type = database.query("Bookmarks", null,
                "ShowInLibrary = 1", null, null, null, null);
        boolean unlocked = AppSettings.isUnlocked();
        ArrayList<ListEntry> bookmarks = new ArrayList<>();
        int count = 0;
        if (type.moveToFirst()) {
            do {
                try {
                    // The last constructor argument is the song, which is set afterwards from
                    // sourceId, the value of column 1.
                    ListEntry b = new ListEntry(type.getInt(0), type.getString(2), type.getInt(3), type.getInt(4), null);
                    b.sourceId = type.getInt(1);
                    b.song = songsById.get(b.sourceId);
                    b.firstSeen = type.getLong(5);
                    b.lastSeen = type.getLong(6);
                    bookmarks.add(b);
                } catch (Exception e) {
                    lastError = e.toString();
                }
                count++;
            } while (type.moveToNext() && (!unlocked || count < 2));
        }
        type.close();
        return bookmarks;
    }

    /**
     * Returns null when no database is set and an empty array when the query fails. Otherwise it
     * returns every ExtraBitmaps path in Id order.
     */
    public String[] getExtraBitmapPaths() {
        if (database == null)
            return null;

        Cursor cursor = null;
        try {
            cursor = database.query("ExtraBitmaps", new String[]{"Path"}, null, null, null, null, "Id");
            // The array is sized from the row count before iteration, so every slot is filled when
            // the cursor walks all rows.
            String[] paths = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    String val = cursor.getString(0);
                    paths[i++] = val;
                } while (cursor.moveToNext());
            }

            cursor.close();
            return paths;
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            return new String[0];
        }
    }

    /**
     * Removes a song's rows from every table that refers to it, unlinks it in memory from its
     * categories and setlists, and deletes the Songs row last. No transaction is opened here; a
     * caller that needs all-or-nothing must wrap the call in one.
     */
    protected boolean deleteSong(Song s) {
        if (s == null) return false;

        //we're going to back up in case of an error
        Song oldSong = new Song();
        // A copy taken before any change lets the catch block restore the song's fields and
        // category arrays if a step throws.
        oldSong.copyFrom(s);

        try {
            String songParamArgs[] = {String.valueOf(s.index)};
            boolean result = true;
            // With transactionActive true, this only deletes the song's AnnotationsBase rows and
            // the detail rows of the annotations held in its pages. It does not begin or commit a
            // transaction of its own.
            saveAnnotationsForSong(s, songParamArgs, true);
            // Each of these deletes matches on the song id alone, so rows in these tables never
            // need loading before removal.
            database.delete("Recent", "Song = ?", songParamArgs);
            database.delete("Files", "SongId = ?", songParamArgs);
            database.delete("TextDisplaySettings", "SongId = ?", songParamArgs);
            database.delete("ZoomPerPage", "SongId = ?", songParamArgs);
            database.delete("Tempos", "SongId = ?", songParamArgs);
            database.delete("Crop", "SongId = ?", songParamArgs);
            database.delete("AutoScroll", "SongId = ?", songParamArgs);
            database.delete("MetronomeSettings", "SongId = ?", songParamArgs);
            database.delete("MetronomeBeatsPerPage", "SongId = ?", songParamArgs);
            database.delete("AudioFiles", "SongId = ?", songParamArgs);
            database.delete("Bookmarks", "SongId = ?", songParamArgs);
            database.delete("Links", "SongId = ?", songParamArgs);
            database.delete("SetlistSongNotes", "SongId = ?", songParamArgs);
            database.delete("SongNotes", "SongId = ?", songParamArgs);
            database.delete("SongDisplaySettings", "SongId = ?", songParamArgs);

            long now = System.currentTimeMillis();
            // For each category kind, the song leaves the item's in-memory list and the item's
            // LastModified is set to now. The join delete matches every row of the song, so after
            // the first item the repeated delete finds nothing.
            if (s.collections != null) {
                for (Collection b : s.collections) {
                    b.songs.remove(s);
                    // Timestamps are written with updateTime false, so the shared now set on each
                    // item is what gets stored.
                    database.delete("CollectionSong", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.books != null) {
                for (Book b : s.books) {
                    b.songs.remove(s);
                    database.delete("BookSongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.artists != null) {
                for (Artist a : s.artists) {
                    a.songs.remove(s);
                    database.delete("ArtistsSongs", "SongId = ?", songParamArgs);
                    a.modifiedTime = now;
                    updateItemTimestamp(a, false);
                }
            }

            if (s.genres != null) {
                for (Genre a : s.genres) {
                    a.songs.remove(s);
                    database.delete("GenresSongs", "SongId = ?", songParamArgs);
                    a.modifiedTime = now;
                    updateItemTimestamp(a, false);
                }
            }

            if (s.customGroups != null) {
                for (CustomGroup a : s.customGroups) {
                    a.songs.remove(s);
                    database.delete("CustomGroupSongs", "SongId = ?", songParamArgs);
                    a.modifiedTime = now;
                    updateItemTimestamp(a, false);
                }
            }

            if (s.composers != null) {
                for (Composer b : s.composers) {
                    b.songs.remove(s);
                    database.delete("ComposerSongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.sourceTypes != null) {
                for (SourceList b : s.sourceTypes) {
                    b.songs.remove(s);
                    database.delete("SourceTypeSongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.keys != null) {
                for (Key b : s.keys) {
                    b.songs.remove(s);
                    database.delete("KeySongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.years != null) {
                for (Year b : s.years) {
                    b.songs.remove(s);
                    database.delete("YearsSongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            if (s.signatures != null) {
                for (Signature b : s.signatures) {
                    b.songs.remove(s);
                    database.delete("SignatureSongs", "SongId = ?", songParamArgs);
                    b.modifiedTime = now;
                    updateItemTimestamp(b, false);
                }
            }

            // Setlists are found through the SetlistSong table rather than a field of the song,
            // then updated in memory and on disk.
            ArrayList<Setlist> setlists = getSetlistsForSong(s);
            for (Setlist setlist : setlists) {
                while (setlist.removeSong(s)) ;
                if (setlist.songStyles != null)
                    setlist.songStyles.remove(s.index);
                database.delete("SetlistSong", "SongId = ?", songParamArgs);
                setlist.modifiedTime = now;
                updateItemTimestamp(setlist, false);
            }

            // The Songs row is removed only after every dependent row, so a failure midway leaves
            // the song row in place.
            database.delete("Songs", "Id = ?", songParamArgs);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Restores the song's own fields from the copy, including its category arrays.
            s.copyFrom(oldSong);

            // Adds the song back to each category list it was removed from, skipping lists that
            // still contain it.
            restoreSongItems(s.collections, s);
            restoreSongItems(s.books, s);
            restoreSongItems(s.artists, s);
            restoreSongItems(s.genres, s);
            restoreSongItems(s.customGroups, s);
            restoreSongItems(s.composers, s);
            restoreSongItems(s.sourceTypes, s);
            restoreSongItems(s.keys, s);
            restoreSongItems(s.years, s);
            restoreSongItems(s.signatures, s);

            return false;
        }
    }

    /**
     * Inserts one ZoomPerPage row for the page without deleting earlier rows. p.y is the page
     * number. zoomX, offsetX and offsetY fill the portrait columns, zoomY, fineOffsetX and
     * fineOffsetY the landscape ones, and lineIndex and lineCount the two half-page positions.
     */
    public boolean saveZoomPerPage(Song song, PageSettings p) {
        ContentValues cv = new ContentValues();
        cv.put("SongId", song.index);
        cv.put("Page", p.y);
        cv.put("Zoom", p.zoomX);
        cv.put("PortPanX", p.offsetX);
        cv.put("PortPanY", p.offsetY);
        cv.put("LandZoom", p.zoomY);
        cv.put("LandPanX", p.fineOffsetX);
        cv.put("LandPanY", p.fineOffsetY);
        cv.put("FirstHalfY", p.lineIndex);
        cv.put("SecondHalfY", p.lineCount);

        long l = database.insert("ZoomPerPage", null, cv);
        return l >= 0;
    }

    /**
     * Same as addKey for the Signature table and signaturesById.
     */
    public Signature addSignature(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            Signature lab = null;
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Signature", "Name", name, ts);
            if (index >= 0) {
                lab = new Signature(index, name);
                lab.createdTime = ts;
                lab.modifiedTime = ts;
                signaturesById.put(index, lab);
            }
            return lab;
        }
    }

    /**
     * Loads text display settings for the song's first file only, and only when it is a ChordPro
     * or text file. The lookup key is the file's row id, which getSongFilesById keeps in
     * PdfHandle.currentPage.
     */
    public void loadTextDisplaySettings(Song song) {
        // A song without files yields null here, and the type check below then skips the query.
        PdfHandle p = song.songs.size() == 0 ? null : song.songs.get(0);
        if (p != null && (p.isChordProFile() || p.isTextFile())) {
            Cursor cursor = database.query("TextDisplaySettings", new String[]{
                            "Id",
                            "FontFamily",
                            "TitleSize",
                            "MetaSize",
                            "LyricsSize",
                            "ChordsSize",
                            "LineSpacing",
                            "ChordHighlight",
                            "ChordColor",
                            "ChordStyle",
                            "Transpose",
                            "TransposeKey",
                            "Capo",
                            "NumberChords",
                            "ShowTitle",
                            "ShowMeta",
                            "ShowLyrics",
                            "ShowChords",
                            "EnableTranpose",
                            "EnableCapo",
                            "ShowTabs",
                            "Structure",
                            "Key",
                            "Encoding",
                            "TabSize",
                            "ChorusSize",
                            "RTL"
                    }, "FileId = ?",
                    new Object[]{
                            (long) p.currentPage
                    }, null, null, "Id");
            // Only the first row for the file is read. Each column goes to the DisplaySettings
            // field that saveFileDisplaySettings writes back to the same column.
            if (cursor.moveToFirst()) {
                try {
                    // The row Id is passed to the constructor. d.lastPosition keeps the file id
                    // used for the lookup.
                    DisplaySettings d = new DisplaySettings(cursor.getInt(0));
                    p.bookmarks = d;
                    d.lastPosition = p.currentPage;
                    d.topMargin = cursor.getInt(1);
                    d.bottomMargin = cursor.getInt(2);
                    d.rightMargin = cursor.getInt(3);
                    d.pageSpacing = cursor.getInt(4);
                    d.zoomMode = cursor.getInt(5);
                    d.scale = cursor.getFloat(6);
                    d.pageIndex = cursor.getInt(7);
                    d.backgroundColor = cursor.getInt(8);
                    d.rotation = cursor.getInt(9);
                    d.offset = cursor.getInt(10);
                    d.selectedPage = cursor.getInt(11);
                    d.scrollOffset = cursor.getInt(12);
                    d.viewMode = cursor.getInt(13);
                    d.showAnnotations = cursor.getInt(14) == 1;
                    d.nightMode = cursor.getInt(15) == 1;
                    d.twoPage = cursor.getInt(16) == 1;
                    d.smoothScroll = cursor.getInt(17) == 1;
                    d.dirty = cursor.getInt(18) == 1;
                    d.locked = cursor.getInt(19) == 1;
                    d.keepAwake = cursor.getInt(20) == 1;
                    d.caption = cursor.getString(21);
                    if (d.caption == null)
                        d.caption = "";
                    d.bounds = new ChordKey(cursor.getInt(22));
                    d.leftMargin = cursor.getInt(23);
                    d.zoomLevel = cursor.getInt(24);
                    d.fitMode = cursor.getInt(25);
                    d.autoScroll = cursor.getInt(26) == 1;

                } catch (Exception e) {
                    lastError = e.toString();
                }
            } else {
                // With no stored row the file still gets settings, built with -1, so callers never
                // find p.bookmarks null after this load.
                p.bookmarks = new DisplaySettings(-1);
            }
            cursor.close();
        }
    }

    /**
     * Builds each song's tempo list from the Tempos table. Ordering by TempoIndex puts each song's
     * tempos in their saved positions, for example indices 0, 1, 2 read back as list entries 0, 1,
     * 2.
     */
    public SparseArray<IntList> loadTemposBySongId() {
        //load tempos
        SparseArray<IntList> tempoById = new SparseArray<>();
        Cursor cursor = database.query("Tempos", new String[]{"Tempo", "SongId"}, null, null, null, null, "TempoIndex");
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
            do {
                try {
                    int songId = cursor.getInt(1);
                    IntList ints = tempoById.get(songId);
                    if (ints == null) {
                        // The total row count is an upper bound on any one song's tempos, so each
                        // list is created large enough for all of its entries.
                        ints = new IntList(count);
                        tempoById.put(songId, ints);
                    }

                    int tempo = cursor.getInt(0);
                    ints.add(tempo);
                } catch (Exception e) {
                    lastError = e.toString();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return tempoById;

    }

    /**
     * Appends the song's SmartButtons rows, in Id order, to owner.bookmarks without clearing it,
     * so calling it twice duplicates buttons. songParamArgs must hold the song id.
     */
    public void loadSmartButtons(Song owner, Object[] songParamArgs) {
        Cursor cursor = database.query("SmartButtons", new String[]{
                        "Id",
                        "Label",
                        "XPos",
                        "YPos",
                        "Page",
                        "ZoomX",
                        "ZoomY",
                        "Action",
                        "Value",
                        "Value2",
                        "File",
                        "Size"
                }, "SongId = ?",
                songParamArgs, null, null, "Id");
        ArrayList<DrawElement> smartButtons = owner.bookmarks;
        if (cursor.moveToFirst()) {
            do {
                try {
                    int action = cursor.getInt(7);
                    String file = cursor.getString(10);
                    // Actions 13 and 9 store a file path, saved relative by insertDrawElement and
                    // updateSmartButton, so it is resolved back to absolute here.
                    if (action == 13 || action == 9) {
                        file = resolvePath(file);
                    }

                    DrawElement b = new DrawElement(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getFloat(2),
                            cursor.getFloat(3),
                            cursor.getInt(4),
                            cursor.getFloat(5),
                            cursor.getFloat(6),
                            action,
                            cursor.getInt(8),
                            cursor.getInt(9),
                            file,
                            cursor.getInt(11),
                            owner
                    );

                    // Elements whose kind is 0 carry MIDI commands, loaded from SmartButtonMIDI by
                    // the element's row id.
                    if (b.kind == 0) {
                        loadSmartButtonMidi(b);
                    }

                    smartButtons.add(b);
                } catch (Exception e) {
                    lastError = e.toString();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Appends the song's MIDI commands to s.links. Command type 3 takes its bytes from MidiSysex,
     * type 7 takes its children from BatchMIDI, and other types use the plain columns. Errors in a
     * single row are recorded and skipped, and a failing query is swallowed.
     */
    public void loadMidiCommands(Song s, Object[] songParamArgs) {
        try {
            Cursor cursor = database.query("MIDI", new String[]{
                            "Id",
                            "CommandType",
                            "Cable",
                            "Channel",
                            "MSB",
                            "LSB",
                            "Value",
                            "CustomField",
                            "SendOnLoad",
                            "LoadOnRecv",
                            "SendMSB",
                            "SendLSB",
                            "SendValue",
                            "InputPort",
                            "OutputPort",
                            "Label"
                    }, "SongId = ?",
                    songParamArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int id = cursor.getInt(0);
                        int kind = cursor.getInt(1);
                        String sub = cursor.getString(15);
                        // A type 3 command without a MidiSysex row is dropped rather than loaded
                        // empty. saveMidiCommand stores an empty array instead of null, so saved
                        // commands always have a row.
                        if (kind == 3) {
                            byte[] sysex = getMidiSysex(id);
                            if (sysex != null) {
                                s.links.add(new MidiTrigger(sub, id, cursor.getInt(2), cursor.getInt(3), sysex, cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getString(13), cursor.getString(14)));
                            }
                        } else if (kind == 7) {
                            // Children are the BatchMIDI rows whose ParentId equals this command's
                            // id; saveBatchMidiCommand writes that id from the parent's channel.
                            ArrayList<MidiTrigger> children = getBatchMidiCommands(id);
                            s.links.add(new MidiTrigger(sub, id, cursor.getInt(2), cursor.getInt(3), children, cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getString(13), cursor.getString(14)));
                        } else {
                            // Plain commands pass columns 0 to 7 through in order. The flags
                            // become booleans, and columns 13 and 14 are the input and output
                            // ports.
                            s.links.add(new MidiTrigger(sub, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getInt(10) > 0, cursor.getInt(11) > 0, cursor.getInt(12) > 0, cursor.getString(13), cursor.getString(14)));
                        }
                    } catch (Exception e) {
                        lastError = e.toString();
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies stored zoom and pan values onto existing PageSettings found by page number. Rows for
     * pages the song does not have are ignored.
     */
    protected void loadZoomPerPage(Song song, Object[] songParamArgs) {
        Cursor cursor = database.query("ZoomPerPage", new String[]{
                        "Page",
                        "Zoom",
                        "PortPanX",
                        "PortPanY",
                        "LandZoom",
                        "LandPanX",
                        "LandPanY",
                        "FirstHalfY",
                        "SecondHalfY"
                }, "SongId = ?",
                songParamArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                try {
                    int pageNum = cursor.getInt(0);
                    PageSettings p = song.getPage(pageNum);
                    if (p != null) {
                        p.zoomX = cursor.getFloat(1);
                        p.offsetX = cursor.getFloat(2);
                        p.offsetY = cursor.getFloat(3);
                        p.zoomY = cursor.getFloat(4);
                        p.fineOffsetX = cursor.getFloat(5);
                        p.fineOffsetY = cursor.getFloat(6);
                        p.lineIndex = cursor.getInt(7);
                        p.lineCount = cursor.getInt(8);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Reads the song's first SongDisplaySettings row into layoutSettings. Column 0 is the row id,
     * which saveSongDisplaySettings later uses to update instead of insert. Without a row,
     * layoutSettings keeps its value.
     */
    public void loadSongDisplaySettings(Song song) {
        Cursor cur = database.query("SongDisplaySettings",
                new String[]{
                        "Id",
                        "UseDefaultAdapter",
                        "PortraitAdapterType",
                        "LandscapeAdapterType",
                        "UseDefaultScaleMode",
                        "PortraitScaleMode",
                        "LandscapeScaleMode"
                }, "SongId = ?",
                new Object[]{
                        (long) song.index
                }, null, null, null);

        if (cur.moveToFirst()) {
            try {
                PageLayout settings = new PageLayout(
                        cur.getInt(0),
                        cur.getInt(1) > 0,
                        cur.getInt(2),
                        cur.getInt(3),
                        cur.getInt(4) > 0,
                        cur.getInt(5),
                        cur.getInt(6)
                );
                song.layoutSettings = settings;
            } catch (Exception e) {
                lastError = e.toString();
            }
        }
        cur.close();

    }

    /**
     * Creates the schema and, once per install, seeds default genres, source types and keys. Any
     * exception notifies the listener, ends an open transaction and closes the app through the
     * context Activity.
     */
    public void onCreateDatabase(SQLiteDatabase db) {
        try {
            if (listener != null) {
                listener.onCreateStarted();
            }
            // Table creation runs on every call, including the upgrade path, before any defaults
            // are written.
            DatabaseSchema.createTables(db);

            // The guard flag is mirrored in shared preferences, so defaults are seeded only once
            // even when the database is later recreated.
            if (!LibrarySettings.createdDatabaseDefaults) // add the defaults only once
            {
                Context c = contextRef.get();
                // With the context gone, no defaults are written and the flag stays false, so a
                // later create can still seed them.
                if (c != null) {
                    insertDefaultGenres(c, db);
                    insertSourceTypes(c, db);
                    insertKeys(db);

                    // The preference is written before the static flag is set; both describe the
                    // same one-time state.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("created_database_defaults", true);
                    AppUtils.applyPreferences(editor);
                    LibrarySettings.createdDatabaseDefaults = true;
                }

            }

            if (listener != null) {
                listener.onCreateFinished(true);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onCreateFinished(false);
            }

            // A transaction left open by the failed step is ended without success, rolling back
            // its partial work.
            if (isOpen() && db.inTransaction()) db.endTransaction();

            final Context c = contextRef.get();
            if (listener != null) {
                // With a listener, the user sees an error dialog on the UI thread whose OK button
                // finishes the Activity. Without a listener, the Activity is finished at once.
                if (c instanceof Activity) {
                    ((Activity) c).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            androidx.appcompat.app.AlertDialog.Builder ad = AppUtils.createAlertDialogBuilder(c);
                            ad.setPositiveButton(c.getString(StringResourceIds.okText), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) c).finish();
                                }
                            });
                            ad.setMessage("Failed to create database. The application must exit.");
                            ad.show();
                        }
                    });

                }
            } else if (c instanceof Activity) {
                ((Activity) c).finish();
            }
        }
    }


    /**
     * Same as addKey for the CustomGroup table and customGroupsById.
     */
    public CustomGroup addCustomGroup(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("CustomGroup", "Name", name, ts);
            CustomGroup group = null;
            if (index >= 0) {
                group = new CustomGroup(index, name);
                group.createdTime = ts;
                group.modifiedTime = ts;
                customGroupsById.put(index, group);
            }
            return group;
        }
    }

    /**
     * Same loading pattern as loadSignatures, for the Years table and yearsById.
     */
    protected void loadYears(ArrayList<Year> keys) {
        Cursor cursor = database.query("Years", new String[]{"Id", "Name", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        int[] songIndices = getYearSongIds(index);
                        Year l = new Year(index, name, songIndices, songsById);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        keys.add(l);
                        yearsById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Reads the song's first AutoScroll row by column position into viewSettings. Without a row,
     * saveAutoScroll creates one, using the song's existing settings or a clone of the defaults.
     */
    public void loadAutoScroll(Song song, Object[] songParamArgs) {
        Cursor cursor = database.query("AutoScroll", null, "SongId = ?", songParamArgs, null, null, "Id");
        if (cursor.moveToFirst()) {
            try {
                song.viewSettings = new AutoScrollSettings(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8)
                );
            } catch (Exception e) {
                lastError = e.toString();
            }
        } else {
            // Saving here keeps the invariant that a loaded song always has an AutoScroll row
            // whose id is in viewSettings.startPage.
            saveAutoScroll(song);
        }
        cursor.close();
    }

    /**
     * Same as addKey for the Composer table and composersById.
     */
    public Composer addComposer(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Composer", "Name", name, ts);
            Composer lab = null;
            if (index >= 0) {
                lab = new Composer(index, name);
                lab.createdTime = ts;
                lab.modifiedTime = ts;
                composersById.put(index, lab);
            }
            return lab;
        }
    }

    /**
     * Appends the song's Links rows, in Id order, to song.highlights, reading columns by position.
     * The row id becomes the link's first argument, and insertLink later stores it in pageId.
     */
    public void loadLinks(Song song, Object[] songParamArgs) {
        Cursor cur = database.query("Links", null, "SongId = ?", songParamArgs, null, null, "Id");
        boolean unlocked = AppSettings.isUnlocked();

        ArrayList<PageTransform> highlights = song.highlights;
        if (cur.moveToFirst()) {
            do {
                try {
                    int i = cur.getInt(0);

                    float x1 = cur.getFloat(2);
                    float y1 = cur.getFloat(3);
                    float x2 = cur.getFloat(4);
                    float y2 = cur.getFloat(5);

                    int page1 = cur.getInt(6);
                    int page2 = cur.getInt(7);

                    float zx1 = cur.getFloat(8);
                    float zy1 = cur.getFloat(9);
                    float zx2 = cur.getFloat(10);
                    float zy2 = cur.getFloat(11);

                    int radius = cur.getInt(12);

                    highlights.add(new PageTransform(i, x1, y1, x2, y2, page1, page2, zx1, zy1, zx2, zy2, song, radius));
                } catch (Exception e) {
                    lastError = e.toString();
                }
            } while (cur.moveToNext() && (!unlocked || highlights.size() < 10));
        }
        cur.close();
    }

    /**
     * Ids of the songs linked to one composer, or null when there are none.
     */
    protected int[] getComposerSongIds(int typeId) {
        return queryRelatedIds(typeId, "ComposerSongs", "SongId", "ComposerId", "Id");
    }


    /**
     * Setlists containing the song, read from SetlistSong. A song listed more than once still
     * yields each setlist once, because loadRelatedItems collects into a set.
     */
    public ArrayList<Setlist> getSetlistsForSong(Song song) {
        return loadRelatedItems(song, setlistsById, "SetlistSong", "SetlistId", "SongId");
    }

    /**
     * Turns a stored path into an absolute one. With a '/' root, a path not starting with '/' gets
     * the root prefixed, for example "Songs/a.pdf" under "/sdcard/Sheets/" becomes
     * "/sdcard/Sheets/Songs/a.pdf". Empty paths are returned before any charAt call.
     */
    public String resolvePath(String s) {
        if (s.length() == 0) return s;

        if (pathsRelative) {
            String rootPath = getRootPath();
            if (rootPath.charAt(0) == '/') {
                if (s.charAt(0) != '/') {
                    s = rootPath + s;
                }
            } else if (!AppUtils.isAbsolutePath(s)) {
                // Under a Windows-style root, relative paths switch to backslashes, so
                // "Songs/a.pdf" under "D:\Music\" becomes "D:\Music\Songs\a.pdf".
                String temp = s.replace('/', '\\');
                s = rootPath + temp;
            }
        }
        return s;
    }

    /**
     * Same loading pattern as loadSignatures for the SourceType table, ordered by its Type column,
     * filling sourceTypesById.
     */
    protected boolean loadSourceTypes(ArrayList<SourceList> sourceTypes) {
        Cursor cursor = database.query("SourceType", new String[]{"Id", "Type", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Type");

        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        int[] songIndices = getSourceTypeSongIds(index);
                        SourceList l = new SourceList(index, name, songIndices, songsById);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        sourceTypes.add(l);
                        sourceTypesById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return true;
    }

    /**
     * Always builds a new SongState whose tempos share the song's tempo list. When the song
     * has no row, one is inserted from the defaults so later saves can update by id. Beats rows
     * for pages without PageSettings are ignored.
     */
    public void loadMetronomeSettings(Song song, Object[] songParamArgs) {
        // Only the first MetronomeSettings row of the song is read; result records whether one
        // existed.
        Cursor cursor = database.query("MetronomeSettings", new String[]{"Id", "Sig1", "Sig2", "Subdivision", "SoundFX", "AccentFirst", "AutoStart", "CountIn", "NumberCount", "AutoTurn"}, "SongId = ?", songParamArgs, null, null, "Id");
        boolean result = false;
        song.metronome = new SongState();
        song.metronome.tempos = song.tempos;
        if (cursor.moveToFirst()) {
            result = true;
            try {
                song.metronome.id = cursor.getInt(0);
                song.metronome.sig1 = cursor.getInt(1);
                song.metronome.sig2 = cursor.getInt(2);
                song.metronome.subdivision = cursor.getInt(3);
                song.metronome.soundFx = cursor.getInt(4);
                song.metronome.accentFirst = cursor.getInt(5) == 1;
                song.metronome.autoStart = cursor.getInt(6) == 1;
                song.metronome.countIn = cursor.getInt(7) == 1;
                song.metronome.numberCount = cursor.getInt(8);
                song.metronome.autoTurn = cursor.getInt(9) == 1;
            } catch (Exception e) {
                lastError = e.toString();
            }

        }
        cursor.close();
        // Runs after the cursor is closed and inserts a row from the fresh SongState defaults,
        // storing its id in metronome.id.
        if (!result) {
            insertMetronomeSettings(song);
        }

        // Beats per page go into PageSettings.pageOffset; saveMetronomeBeats writes the same field
        // back.
        cursor = database.query("MetronomeBeatsPerPage", new String[]{"Page", "BeatsPerPage"}, "SongId = ?", songParamArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    int page = cursor.getInt(0);
                    int beats = cursor.getInt(1);
                    PageSettings p = song.getPage(page);
                    if (p != null) p.pageOffset = beats;
                } catch (Exception e) {
                    lastError = e.toString();
                }


            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    /**
     * Ids of the songs linked to one signature, or null when there are none.
     */
    protected int[] getSignatureSongIds(int typeId) {
        return queryRelatedIds(typeId, "SignatureSongs", "SongId", "SignatureId", "Id");
    }

    /**
     * Reverse of resolvePath. For a '/' root, an absolute path has the root text removed, so
     * "/sdcard/Sheets/Songs/a.pdf" becomes "Songs/a.pdf". A path outside the root is returned
     * unchanged, still absolute.
     */
    public String makeRelativePath(String path) {
        if (path.length() == 0) return path;

        if (pathsRelative) {
            String rootPath = getRootPath();
            if (rootPath.charAt(0) == '/') {
                if (path.charAt(0) == '/') {
                    path = path.replace(rootPath, "");
                }
            } else if (AppUtils.isAbsolutePath(path)) {
                // Comparing lengths tells whether the root was found. Only then are backslashes
                // changed to '/', so "D:\Music\Songs\a.pdf" becomes "Songs/a.pdf" while other
                // paths keep their separators.
                int originalLength = path.length();
                path = path.replace(rootPath, "");
                int newLength = path.length();
                if (newLength != originalLength) //a replacement occurred, let's change to forward slashes
                    path = path.replace('\\', '/');
            }

        }

        return path;
    }

    /**
     * Loads a smart button's MIDI commands from SmartButtonMIDI rows keyed by the button's row id.
     * Type 3 commands take their bytes from SmartMidiSysex and are dropped when that row is
     * missing. Query errors are swallowed.
     */
    public void loadSmartButtonMidi(DrawElement b) {
        try {
            // children is replaced, not appended to, so loading twice does not duplicate commands.
            b.children = new ArrayList<>();

            Cursor cursor = database.query("SmartButtonMIDI", new String[]{
                            "Id",
                            "CommandType",
                            "Cable",
                            "Channel",
                            "MSB",
                            "LSB",
                            "Value",
                            "CustomField",
                            "SendMSB",
                            "SendLSB",
                            "SendValue",
                            "OutputPort",
                            "Label"
                    }, "ButtonId = ?",
                    new Object[]{
                            (long) b.groupId
                    }, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int id = cursor.getInt(0);
                        int kind = cursor.getInt(1);
                        if (kind == 3) {
                            byte[] sysex = getSmartMidiSysex(id);
                            if (sysex != null) {
                                // Smart-button commands store no input port; column 11 supplies
                                // the output port.
                                String port = "";
                                b.children.add(new MidiTrigger(cursor.getString(12), id, cursor.getInt(2), cursor.getInt(3), sysex, false, false, port, cursor.getString(11)));
                            }
                        } else {
                            b.children.add(new MidiTrigger(
                                    cursor.getString(12),
                                    cursor.getInt(0),
                                    cursor.getInt(1),
                                    cursor.getInt(2),
                                    cursor.getInt(3),
                                    cursor.getInt(4),
                                    cursor.getInt(5),
                                    cursor.getInt(6),
                                    cursor.getInt(7),
                                    false,
                                    false,
                                    cursor.getInt(8) > 0,
                                    cursor.getInt(9) > 0,
                                    cursor.getInt(10) > 0,
                                    "",
                                    cursor.getString(11)));
                        }
                    } catch (Exception e) {
                        lastError = e.toString();
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignored) {
        }
    }


    /**
     * Loads every setlist ordered by Name into the list and setlistsById. Song ids come from
     * SetlistSong in Id order, so the saved song order and any repeated entries are kept. Rows
     * that fail are recorded in lastError and skipped.
     */
    protected boolean loadSetlists(ArrayList<Setlist> setlists) {
        Cursor cursor = database.query("Setlists", new String[]{"Id", "Name", "SortBy", "LastPage", "LastIndex", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int id = cursor.getInt(0);
                    int[] songIndices = getSetlistSongIds(id);
                    Setlist setlist = new Setlist(id, cursor.getString(1), songIndices, songsById, cursor.getInt(2));
                    setlist.sortMode = cursor.getInt(3);
                    setlist.displayMode = cursor.getInt(4);
                    setlist.ascending = cursor.getInt(5) > 0;
                    setlist.createdTime = cursor.getLong(6);
                    setlist.modifiedTime = cursor.getLong(7);
                    setlists.add(setlist);
                    setlistsById.put(id, setlist);
                } catch (Exception e) {
                    lastError = e.toString();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        return true;
    }

    /**
     * Fills the list with recent songs and setlists, newest first by Id. The list is locked for
     * the whole read, so another thread synchronising on it does not see it half filled.
     */
    protected boolean loadRecentItems(ArrayList<Marker> recentItems) {
        synchronized (recentItems) {
            // The projection is null, so column 0 is the row id, 1 the item id and 2 the item
            // type, by table position.
            Cursor cursor = database.query("Recent", null, null, null, null, null, "Id DESC");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int type = cursor.getInt(2);
                        int itemId = cursor.getInt(1);
                        // Type Marker.nextId resolves in songsById and Marker.defaultType in
                        // setlistsById. Other types, and ids whose item is not loaded, are
                        // skipped. Songs and setlists must therefore be loaded before this runs.
                        if (type == Marker.nextId) {
                            Song s = songsById.get(itemId);
                            if (s != null) {
                                recentItems.add(new Marker(cursor.getInt(0), s));
                            }
                        } else if (type == Marker.defaultType) {
                            Setlist s = setlistsById.get(itemId);
                            if (s != null)
                                recentItems.add(new Marker(cursor.getInt(0), s));
                        }
                    } catch (Exception e) {
                        lastError = e.toString();
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return true;
    }


    /**
     * Song ids of one setlist in Id order. Repeats are kept, unlike loadRelatedItems, which
     * returns each item once.
     */
    protected int[] getSetlistSongIds(int typeId) {
        return queryRelatedIds(typeId, "SetlistSong", "SongId", "SetlistId", "Id");
    }

    /**
     * Years linked to the song through YearsSongs, each once, in no set order.
     */
    public ArrayList<Year> getYearsForSong(Song s) {
        return loadRelatedItems(s, yearsById, "YearsSongs", "YearId", "SongId");
    }


    /**
     * Keys are loaded without song ids. A second pass over KeySongs links each pair both ways,
     * through lab.addSong and s.addKey, and skips pairs whose key or song is not loaded.
     */
    protected void loadKeys(ArrayList<Key> keys) {
        Cursor cursor = database.query("Key", new String[]{"Id", "Name", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        Key l = new Key(index, name);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        keys.add(l);
                        keysById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Ordering by Id adds songs to each key in the order the links were created.
        cursor = database.query("KeySongs", new String[]{"KeyId", "SongId"}, null, null, null, null, "Id");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int kid = cursor.getInt(0);
                    int sid = cursor.getInt(1);

                    Key lab = keysById.get(kid);
                    Song s = songsById.get(sid);
                    if (lab != null && s != null) {
                        lab.addSong(s);
                        s.addKey(lab);
                    }
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Inserts every default source type name without checking for existing rows. It relies on the
     * one-time guard in onCreateDatabase to avoid duplicates.
     */
    private void insertSourceTypes(Context c, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        Resources res = c.getResources();
        String[] sourceTypes = res.getStringArray(ResourceIds.default_source_types);
        for (String s : sourceTypes) {
            values.put("Type", s);
            db.insert("SourceType", null, values);
        }
    }

    /**
     * Groups every Files row by SongId, in Id order. Returns null with no database and whatever
     * was read if the query fails. Each PdfHandle gets an absolute path, its Files row id in
     * currentPage, and the Password column in path, with null turned into "".
     */
    public SparseArray<ArrayList<PdfHandle>> getSongFilesById() {
        if (database == null)
            return null;

        SparseArray<ArrayList<PdfHandle>> files = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = database.query("Files", new String[]{
                            "Path",
                            "Source",
                            "Type",
                            "PageOrder",
                            "FileSize",
                            "LastModified",
                            "Id",
                            "Password",
                            "SongId"
                    }, null, null, null,
                    null, "Id");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Stored paths are relative to the root, so they are resolved here before
                        // a PdfHandle ever sees them.
                        PdfHandle p = new PdfHandle(resolvePath(cursor.getString(0)), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5));
                        // currentPage holds the Files row id. loadTextDisplaySettings,
                        // saveFileDisplaySettings and updateFilePath all use it as the file's key.
                        p.currentPage = cursor.getInt(6);
                        p.path = cursor.getString(7);
                        if (p.path == null) p.path = "";
                        int songId = cursor.getInt(8);
                        ArrayList<PdfHandle> songFiles = files.get(songId);
                        if (songFiles == null) {
                            songFiles = new ArrayList<>();
                            files.put(songId, songFiles);
                        }
                        songFiles.add(p);
                    } catch (Exception e) {
                        lastError = e.toString();
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        if (cursor != null)
            cursor.close();
        return files;
    }


    /**
     * Ids of the songs linked to one genre, or null when there are none.
     */
    protected int[] getGenreSongIds(int typeId) {
        return queryRelatedIds(typeId, "GenresSongs", "SongId", "GenreId", "Id");
    }

    /**
     * Source types linked to the song through SourceTypeSongs, each once, in no set order.
     */
    public ArrayList<SourceList> getSourceTypesForSong(Song s) {
        return loadRelatedItems(s, sourceTypesById, "SourceTypeSongs", "SourceTypeId", "SongId");
    }

    /**
     * Inserts one Key row per entry of Key.keyNames, with no check for existing rows. It depends
     * on the one-time guard in onCreateDatabase.
     */
    private void insertKeys(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        for (String s : Key.keyNames) {
            values.put("Name", s);
            db.insert("Key", null, values);
        }
    }


    /**
     * Groups every AudioFiles row by SongId, in Id order. The File column is resolved to an
     * absolute path. Rows that fail are recorded in lastError and skipped, so a song's list may be
     * missing entries.
     */
    public SparseArray<ArrayList<SetlistItem>> loadAudioFilesById() {
        SparseArray<ArrayList<SetlistItem>> audioFilesMap = new SparseArray<>();

        Cursor cur = database.query("AudioFiles",
                new String[]{
                        "Id",
                        "Title",
                        "File",
                        "FileSource",
                        "FileSize",
                        "LastModified",
                        "StartPos",
                        "EndPos",
                        "APosition",
                        "BPosition",
                        "ABEnabled",
                        "FullDuration",
                        "SongId",
                        "Volume",
                        "Artist",
                        "PitchShift",
                        "TempoSpeed"
                },
                null, null, null, null, "Id");

        if (cur.moveToFirst()) {
            do {
                try {
                    int songId = cur.getInt(12);

                    ArrayList<SetlistItem> audioFiles = audioFilesMap.get(songId);
                    if (audioFiles == null) {
                        audioFiles = new ArrayList<>();
                        audioFilesMap.put(songId, audioFiles);
                    }

                    SetlistItem a = new SetlistItem(
                            cur.getInt(0),
                            cur.getString(1),
                            resolvePath(cur.getString(2)),
                            cur.getInt(3),
                            cur.getLong(4),
                            cur.getLong(5),
                            cur.getInt(6),
                            cur.getInt(7),
                            cur.getInt(8),
                            cur.getInt(9),
                            cur.getInt(10) == 1,
                            cur.getInt(11),
                            cur.getFloat(13),
                            cur.getString(14),
                            cur.getInt(15),
                            cur.getFloat(16)
                    );
                    audioFiles.add(a);
                } catch (Exception e) {
                    lastError = e.toString();
                }

            } while (cur.moveToNext());
        }
        cur.close();
        return audioFilesMap;
    }

    protected int[] getCollectionSongIds(int typeId) {
        return queryRelatedIds(typeId, "CollectionSong", "SongId", "CollectionId", "Id");
    }


    /**
     * Sends onUpgradeStarted, runs the create step with the listener removed so no create events
     * fire, then lets DatabaseMigrator move the data from oldVersion to newVersion. An exception
     * from the migrator counts as failure in onUpgradeFinished.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (listener != null) {
            listener.onUpgradeStarted();
        }
        // run the create step with the listener detached
        DatabaseListener oldListener = listener;
        // The listener is put back right after the create step, before migration, so only the
        // upgrade finish event reaches it.
        listener = null;
        onCreateDatabase(db);
        listener = oldListener;

        // then migrate from the old version
        boolean migrationSuccess = false;
        try {
            // The migrator receives this object, so it can use these save and load methods while
            // the schema changes.
            migrationSuccess = DatabaseMigrator.upgrade(db, oldVersion, newVersion, this);
        } catch (Exception e) {
        }


        if (listener != null) {
            listener.onUpgradeFinished(migrationSuccess);
        }
    }

    /**
     * Inserts one Files row per file of the song and stores each new row id in currentPage. When
     * transactionActive is true, the caller's transaction is used and nothing here begins, commits
     * or ends it.
     */
    public void saveSongFiles(Song song, boolean replaceExisting, boolean transactionActive) {
        if (!transactionActive)
            database.beginTransaction();

        try {
            // When replaceExisting is false, the song's old file rows are deleted first. saveSong
            // passes true because a new song has no rows yet.
            if (!replaceExisting) {//need to remove all of the old files
                database.delete("Files", "SongId = ?", new String[]{String.valueOf(song.index)});
            }

            String updateArgs[] = new String[1];
            ContentValues fileCV = new ContentValues();
            ContentValues updateSettings = new ContentValues();

            // SongId is set once; each loop pass overwrites the other keys of the reused
            // ContentValues before its insert.
            fileCV.put("SongId", song.index);

            for (PdfHandle p : song.songs) {
                // The file's previous row id is kept so settings stored under that id can be moved
                // to the new id.
                int oldIndex = p.currentPage;
                fileCV.put("Path", makeRelativePath(p.filePath));
                fileCV.put("PageOrder", p.pageCache.sortOrder);
                fileCV.put("FileSize", p.fileSize);
                fileCV.put("LastModified", p.lastModified);
                fileCV.put("Source", p.rotation);
                fileCV.put("Type", p.type);
                fileCV.put("Password", p.path);

                // A failed insert stores -1. saveFileDisplaySettings below then refuses to write,
                // because it needs a non-negative file id.
                p.currentPage = (int) database.insert("Files", null, fileCV);

                // Files whose settings are held in memory are saved under the new file id; an
                // existing settings row id updates that row's FileId too.
                if (p.getBookmarks() != null) {
                    saveFileDisplaySettings(song.index, p, true);
                } else if (p.isChordProFile() || p.isTextFile()) { // point stored text settings at the new file id
                    // Without in-memory settings, rows stored under the old id are moved to the
                    // new one, for example FileId 12 becomes 40 after the file is reinserted as
                    // row 40.
                    updateSettings.put("FileId", p.currentPage);
                    updateArgs[0] = String.valueOf(oldIndex);
                    database.update("TextDisplaySettings", updateSettings, "FileId = ?", updateArgs);
                }
            }

            if (!transactionActive)
                database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!transactionActive)
            database.endTransaction();
    }


    /**
     * Keys linked to the song through KeySongs, each once, in no set order.
     */
    public ArrayList<Key> getKeysForSong(Song s) {

        return loadRelatedItems(s, keysById, "KeySongs", "KeyId", "SongId");
    }

    protected int[] getArtistSongIds(int typeId) {
        return queryRelatedIds(typeId, "ArtistsSongs", "SongId", "ArtistId", "Id");
    }


    public ArrayList<Genre> getGenresForSong(Song s) {
        return loadRelatedItems(s, genresById, "GenresSongs", "GenreId", "SongId");
    }


    /**
     * Returns the sysex bytes stored for a MIDI command, or null when no row exists.
     * loadMidiCommands drops type 3 commands when this returns null.
     */
    public byte[] getMidiSysex(int id) {
        Cursor cur = database.query("MidiSysex", new String[]{"SysexBytes"}, "MidiId = ?",
                new Object[]{
                        (long) id
                }, null, null, null);
        if (cur.moveToFirst()) {
            byte[] data = cur.getBlob(0);
            cur.close();
            return data;
        }
        cur.close();
        return null;

    }

    /**
     * Same lookup as getMidiSysex, in the SmartMidiSysex table used by smart-button commands.
     */
    public byte[] getSmartMidiSysex(int id) {
        Cursor cur = database.query("SmartMidiSysex", new String[]{"SysexBytes"}, "MidiId = ?",
                new Object[]{
                        (long) id
                }, null, null, null);
        if (cur.moveToFirst()) {
            byte[] data = cur.getBlob(0);
            cur.close();
            return data;
        }
        cur.close();
        return null;
    }


    /**
     * False when closed, so callers can check before ending a transaction without risking a call
     * on a closed handle.
     */
    public boolean isInTransaction() {
        return isOpen() && database.inTransaction();
    }

    /**
     * Ids of the songs linked to one source type, or null when there are none.
     */
    protected int[] getSourceTypeSongIds(int typeId) {
        return queryRelatedIds(typeId, "SourceTypeSongs", "SongId", "SourceTypeId", "Id");
    }


    /**
     * Writes the page's zoom, crop and beat rows, its bookmark, and optionally its annotations,
     * all as inserts. It suits a song whose page rows do not exist yet, as in saveSong.
     */
    public void saveSongPage(Song song, PageSettings page, boolean saveAnnotations) {
        if (song != null && page != null) {
            saveZoomPerPage(song, page);
            saveCrop(song, page);
            saveMetronomeBeats(song, page);
            ListEntry bookmark = page.listEntry;
            if (bookmark != null) {
                addBookmark(song, bookmark);
            }
            if (saveAnnotations && page.annotations != null) {
                saveAnnotationPage(song, page.annotations, page.y);
            }
        }
    }

    /**
     * Ids of the songs linked to one custom group, or null; the join table calls the group column
     * GroupId.
     */
    protected int[] getCustomGroupSongIds(int typeId) {
        return queryRelatedIds(typeId, "CustomGroupSongs", "SongId", "GroupId", "Id");
    }

    /**
     * Copies stored crop rectangles, built as Rect(left, top, right, bottom), and rotations onto
     * existing pages found by page number. Rows for missing pages are skipped.
     */
    protected void loadCrops(Song song, Object[] songParamArgs) {
        Cursor cursor = database.query("Crop", new String[]{
                        "Page",
                        "Left",
                        "Top",
                        "Right",
                        "Bottom",
                        "Rotation"
                }, "SongId = ?",
                songParamArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    int pageNum = cursor.getInt(0);
                    PageSettings p = song.getPage(pageNum);
                    if (p != null) {
                        p.crop = new Rect(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
                        p.rotation = cursor.getInt(5);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    /**
     * Ids of the songs linked to one book, or null when there are none.
     */
    protected int[] getBookSongIds(int id) {
        return queryRelatedIds(id, "BookSongs", "SongId", "BookId", "Id");
    }


    /**
     * Signatures linked to the song through SignatureSongs, each once, in no set order.
     */
    public ArrayList<Signature> getSignaturesForSong(Song s) {
        return loadRelatedItems(s, signaturesById, "SignatureSongs", "SignatureId", "SongId");
    }


    /**
     * Loads custom groups without SQL ordering, then sorts the list in memory. The map is filled
     * from the same objects, so it is unaffected by the sort.
     */
    protected boolean loadCustomGroups(ArrayList<CustomGroup> customGroups) {
        Cursor cursor = database.query("CustomGroup", new String[]{"Id", "Name", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        int[] songIndices = getCustomGroupSongIds(index);
                        CustomGroup l = new CustomGroup(index, name, songIndices, songsById);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        customGroups.add(l);
                        customGroupsById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        // Sorting uses the natural ordering of the list items.
        Collections.sort(customGroups);
        cursor.close();
        return true;
    }

    /**
     * Loads genres without SQL ordering. Empty names become emptyLabel before the item is built,
     * so the label takes part in the in-memory sort that follows.
     */
    protected boolean loadGenres(ArrayList<Genre> genres) {
        Cursor cursor = database.query("Genres", new String[]{"Id", "Type", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        // Only empty names are replaced; null names are skipped by the check
                        // above.
                        if (name.length() == 0) name = this.emptyLabel;
                        int[] songIndices = getGenreSongIds(index);
                        Genre a = new Genre(index, name, songIndices, songsById);
                        a.sortOrder = cursor.getInt(2);
                        a.ascending = cursor.getInt(3) > 0;
                        a.createdTime = cursor.getLong(4);
                        a.modifiedTime = cursor.getLong(5);
                        genres.add(a);
                        genresById.put(index, a);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        Collections.sort(genres);
        cursor.close();

        return true;
    }


    /**
     * Custom groups linked to the song, each once; the join column is GroupId.
     */
    public ArrayList<CustomGroup> getCustomGroupsForSong(Song s) {
        return loadRelatedItems(s, customGroupsById, "CustomGroupSongs", "GroupId", "SongId");
    }


    /**
     * Same lookup as getMidiSysex, in the MidiActionSysex table.
     */
    public byte[] getMidiActionSysex(int id) {
        Cursor cur = database.query("MidiActionSysex", new String[]{"SysexBytes"}, "MidiId = ?",
                new Object[]{
                        (long) id
                }, null, null, null);
        if (cur.moveToFirst()) {
            byte[] data = cur.getBlob(0);
            cur.close();
            return data;
        }
        cur.close();
        return null;
    }

    /**
     * Copies a song into a new Songs row with all its files, links, smart buttons, pages, audio,
     * categories, tempos, metronome, display, MIDI, auto-scroll and notes, in one transaction.
     * Returns the new in-memory song, or null after rolling back. When books is non-null, every
     * other category list must be non-null too; files, pages and audioFiles must never be null.
     */
    public Song saveSong(ArrayList<Book> books, ArrayList<Artist> artists, ArrayList<Genre> genres, ArrayList<SourceList> sourceTypes, ArrayList<Composer> composers, ArrayList<CustomGroup> customGroups, ArrayList<PdfHandle> files, ArrayList<SetlistItem> audioFiles, ArrayList<PageSettings> pages, ArrayList<Key> keys, ArrayList<Signature> signatures, ArrayList<Year> years, ArrayList<Collection> collections, Song song) {
        try {
            database.beginTransaction();

            long ts = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put("Title", song.title);
            values.put("SortTitle", song.titleSort);
            values.put("Difficulty", song.year);
            values.put("Keywords", song.genre);
            values.put("Custom", song.subtitle);
            values.put("Custom2", song.filePath);
            values.put("LastPage", 0);
            values.put("VerticalZoom", song.zoomLevel);
            values.put("OrientationLock", song.viewMode);
            values.put("Sharpen", song.fitToWidth ? 1 : 0);
            values.put("SharpenLevel", song.columnCount);
            values.put("Duration", song.sortKey);
            values.put("Stars", song.pageCount);
            values.put("CreationDate", ts);
            values.put("LastModified", ts);
            values.put("AutoStartAudio", song.dirty ? 1 : 0);
            values.put("SongId", song.rotation);

            // A requested id that is already free is kept, so song.index 57 is inserted as Id 57.
            // If 57 is taken, the database assigns the next id.
            if (song.index >= 0) {
                // keep the original id if it is not taken
                Cursor cursor = database.query("Songs", new String[]{"Id"}, "Id = ?", new Object[]{(long) song.index}, null, null, null);
                if (!cursor.moveToFirst()) {
                    values.put("Id", song.index);
                }
                cursor.close();
            }
            int index = (int) database.insert("Songs", null, values);

            // The argument order matches loadSongs, so the copy equals a reloaded song, except
            // that the row stores LastPage 0 while newSong keeps song.currentPage.
            Song newSong = new Song(index, song.title, song.titleSort, song.year, song.genre, song.subtitle, song.filePath, song.pageCount, ts, ts, song.sortKey, song.currentPage, song.rotation);

            newSong.dirty = song.dirty;
            newSong.fitToWidth = song.fitToWidth;
            newSong.columnCount = song.columnCount;
            newSong.viewMode = song.viewMode;
            newSong.zoomLevel = song.zoomLevel;
            // newSong shares the viewSettings, layoutSettings and metronome objects with song
            // rather than copies, so the id resets further down apply to song's objects as well.
            newSong.viewSettings = song.viewSettings;
            newSong.layoutSettings = song.layoutSettings;
            newSong.metronome = song.metronome;
            // The PdfHandle and PageSettings objects are shared with the source lists, so
            // saveSongFiles below overwrites each handle's currentPage with its new file row id.
            newSong.songs.addAll(files);
            newSong.pages.addAll(pages);

            // The books list decides whether any categories are assigned; the in-memory sets and
            // the join rows below both depend on it.
            if (books != null) {
                newSong.setBooks(books);
                newSong.setArtists(artists);
                newSong.setGenres(genres);
                newSong.setComposers(composers);
                newSong.setSourceTypes(sourceTypes);
                newSong.setCustomGroups(customGroups);
                newSong.setKeys(keys);
                newSong.setSignatures(signatures);
                newSong.setYears(years);
                newSong.setCollections(collections);
            }

            // The files are inserted inside this transaction, and there are no old rows to remove
            // for a new song.
            saveSongFiles(newSong, true, true);
            int totalPages = 0;
            for (PdfHandle f : files) {
                totalPages += f.getPageCount();
            }
            newSong.totalPages = totalPages;
            // Page counts come from the files just saved, and the new song is marked locked.
            newSong.locked = true;

            //let's assign links
            for (PageTransform l : song.highlights) {
                // withTarget gives a copy pointing at newSong. Its pageId is reset so insertLink
                // creates a row instead of reusing the source link's id.
                PageTransform link = l.withTarget(newSong);
                link.pageId = -1;
                newSong.highlights.add(link);
                insertLink(link);
            }

            // copy smart buttons
            for (DrawElement b : song.bookmarks) {
                // copyForOwner creates a copy owned by newSong, with groupId reset so
                // insertDrawElement inserts it. That call opens a nested transaction, which joins
                // this one.
                DrawElement copy = b.copyForOwner(newSong);
                copy.groupId = -1;
                newSong.bookmarks.add(copy);
                insertDrawElement(newSong, copy);
            }

            //add song page information (includes annotations and crops)
            for (PageSettings p : pages) {
                // Each page's zoom, crop, beats, bookmark and annotations are inserted under the
                // new song's id.
                saveSongPage(newSong, p, true);
            }

            //save audio files
            if (audioFiles.size() > 0) {
                // The audio entries are shared objects, so saveAudioFiles stores the new row ids
                // in the same SetlistItem instances the caller passed.
                newSong.annotations.addAll(audioFiles);
                saveAudioFiles(newSong, true, true);
            }

            //link all of the categories
            if (books != null) {
                for (Book b : books) {
                    // addAttachmentTo inserts the join row, adds the song to the item's in-memory
                    // list and updates the item's LastModified.
                    addAttachmentTo(b, newSong);
                }

                for (Artist b : artists) {
                    addAttachmentTo(b, newSong);
                }

                for (Genre b : genres) {
                    addAttachmentTo(b, newSong);
                }

                for (CustomGroup b : customGroups) {
                    addAttachmentTo(b, newSong);
                }

                for (Composer b : composers) {
                    addAttachmentTo(b, newSong);
                }

                for (SourceList b : sourceTypes) {
                    addAttachmentTo(b, newSong);
                }

                for (Key b : keys) {
                    addAttachmentTo(b, newSong);
                }

                for (Signature b : signatures) {
                    addAttachmentTo(b, newSong);
                }

                for (Year b : years) {
                    addAttachmentTo(b, newSong);
                }

                for (Collection b : collections) {
                    addAttachmentTo(b, newSong);
                }
            }

            // save tempos
            for (int i = 0; i < song.tempos.size; i++) {
                // Tempos are read from song, inserted with their position as TempoIndex, and
                // appended to newSong.tempos in the same order.
                int tempo = song.tempos.get(i);
                // TempoIndex is the loop position, so loadTemposBySongId reads the tempos back in
                // this order.
                saveTempo(song.tempos.get(i), i, newSong);
                newSong.tempos.add(tempo);
            }

            // Resetting the id makes insertMetronomeSettings create a row for newSong instead of
            // reusing the source song's row.
            if (newSong.metronome == null) {
                newSong.metronome = new SongState();
            } else
                newSong.metronome.id = -1;

            // The metronome shares newSong's tempo list, as loadMetronomeSettings sets up for
            // loaded songs.
            newSong.metronome.tempos = newSong.tempos;
            insertMetronomeSettings(newSong);

            if (newSong.layoutSettings != null) {
                // pageIndex -1 makes saveSongDisplaySettings insert a row for newSong instead of
                // updating the source song's row.
                newSong.layoutSettings.pageIndex = -1;
                saveSongDisplaySettings(newSong);
            }

            // The same MidiTrigger objects are saved and shared, so saveMidiCommand overwrites
            // each trigger's channel with its new row id.
            for (MidiTrigger m : song.links) {
                saveMidiCommand(m, newSong);
                newSong.links.add(m);
            }

            // startPage -1 makes saveAutoScroll insert a row for newSong. When viewSettings is null,
            // it builds settings from the defaults.
            if (newSong.viewSettings != null)
                newSong.viewSettings.startPage = -1;
            saveAutoScroll(newSong);

            if (song.songNotes != null) {
                // The notes are cloned, unlike the other settings. groupId -1 makes saveSongNotes
                // insert a row for newSong.
                newSong.songNotes = song.songNotes.clone();
                newSong.songNotes.groupId = -1;
                saveSongNotes(newSong);
            }

            // The new song is registered only after every write has succeeded, just before the
            // commit.
            songsById.put(index, newSong);

            database.setTransactionSuccessful();
            database.endTransaction();
            return newSong;

        } catch (Exception e) {
            lastError = e.toString();
            e.printStackTrace();
            // Ending without success rolls back every row written for the copy. The source song's
            // shared settings objects may still hold the reset ids.
            if (isOpen() && database.inTransaction()) {
                database.endTransaction();
            }
            return null;
        }

    }


    /**
     * Same lookup as getMidiSysex, in the BatchMidiSysex table used by batch children.
     */
    public byte[] getBatchMidiSysex(int id) {
        Cursor cur = database.query("BatchMidiSysex", new String[]{"SysexBytes"}, "MidiId = ?",
                new Object[]{
                        (long) id
                }, null, null, null);
        if (cur.moveToFirst()) {
            byte[] data = cur.getBlob(0);
            cur.close();
            return data;
        }
        cur.close();
        return null;
    }

    /**
     * Same loading pattern as loadSignatures for the Composer table and composersById.
     */
    protected boolean loadComposers(ArrayList<Composer> composers) {
        Cursor cursor = database.query("Composer", new String[]{"Id", "Name", "SortBy", "Ascending", "DateCreated", "LastModified"}, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        int[] songIndices = getComposerSongIds(index);
                        Composer l = new Composer(index, name, songIndices, songsById);
                        l.sortOrder = cursor.getInt(2);
                        l.ascending = cursor.getInt(3) > 0;
                        l.createdTime = cursor.getLong(4);
                        l.modifiedTime = cursor.getLong(5);
                        composers.add(l);
                        composersById.put(index, l);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Removes every TextDisplaySettings row of the song. In-memory DisplaySettings still hold
     * their old row ids, so a later saveFileDisplaySettings finds no row to update and inserts one
     * only when its insert flag is set.
     */
    public boolean deleteTextDisplaySettings(Song song) {
        String[] songIdArgs = {String.valueOf(song.index)};
        int deletions = database.delete("TextDisplaySettings", "SongId = ?", songIdArgs);
        return deletions >= 1;
    }

    /**
     * Loads collections ordered by Name. The projection is null, so columns are read by position:
     * Id, name, sort order, ascending, created and modified times.
     */
    protected boolean loadCollections(ArrayList<Collection> collections) {


        Cursor cursor = database.query("Collections", null, null, null, null, null, "Name");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);

                    int[] songIds = getCollectionSongIds(index);
                    Collection c = new Collection(index, cursor.getString(1), songIds, songsById);
                    c.sortOrder = cursor.getInt(2);
                    c.ascending = cursor.getInt(3) > 0;
                    c.createdTime = cursor.getLong(4);
                    c.modifiedTime = cursor.getLong(5);
                    collections.add(c);
                    collectionsById.put(index, c);
                } catch (Exception e) {
                    lastError = e.toString();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }


    /**
     * Collections linked to the song through CollectionSong, each once, in no set order.
     */
    public ArrayList<Collection> getCollectionsForSong(Song song) {
        return loadRelatedItems(song, collectionsById, "CollectionSong", "CollectionId", "SongId");
    }


    /**
     * Deletes a smart button row and, when the in-memory button has MIDI children, its
     * SmartButtonMIDI rows and the sysex rows of its type 3 children. Returns whether the button
     * row itself was removed.
     */
    public boolean deleteSmartButton(DrawElement button) {

        String[] args = {String.valueOf(button.groupId)};
        int delete = 0;
        // The MIDI rows are found through the in-memory children, so a button whose children list
        // is empty leaves any stored MIDI rows in place.
        if (button.children != null && button.children.size() > 0) {
            database.delete("SmartButtonMIDI",
                    "ButtonId = ?", args);
            for (MidiTrigger t : button.children) {
                if (t.type == 3) {
                    // A child's channel holds its SmartButtonMIDI row id, assigned by
                    // saveSmartButtonMidi, which is also the MidiId of its sysex row.
                    database.delete("SmartMidiSysex",
                            "MidiId = ?",
                            new String[]{
                                    String.valueOf(t.channel)
                            });
                }
            }
        }

        delete = database.delete("SmartButtons", "Id = ?", args);

        return delete <= 0 ? false : true;
    }

    /**
     * Composers linked to the song through ComposerSongs, each once, in no set order.
     */
    public ArrayList<Composer> getComposersForSong(Song s) {
        return loadRelatedItems(s, composersById, "ComposerSongs", "ComposerId", "SongId");
    }

    /**
     * Artists linked to the song through ArtistsSongs, each once, in no set order.
     */
    public ArrayList<Artist> getArtistsForSong(Song s) {
        return loadRelatedItems(s, artistsById, "ArtistsSongs", "ArtistId", "SongId");
    }

    /**
     * Inserts one crop row for the page. A null crop is stored as all zeros, so loadCrops will
     * later give the page a zero-size Rect instead of none.
     */
    public boolean saveCrop(Song song, PageSettings p) {
        ContentValues cv = new ContentValues();
        cv.put("Page", p.y);
        cv.put("Left", p.crop == null ? 0 : p.crop.left);
        cv.put("Top", p.crop == null ? 0 : p.crop.top);
        cv.put("Right", p.crop == null ? 0 : p.crop.right);
        cv.put("Bottom", p.crop == null ? 0 : p.crop.bottom);
        cv.put("SongId", song.index);
        cv.put("Rotation", p.rotation);

        long l = database.insert("Crop", null, cv);
        return l >= 0;
    }

    /**
     * Books linked to the song through BookSongs, each once, in no set order.
     */
    public ArrayList<Book> getBooksForSong(Song s) {
        return loadRelatedItems(s, booksById, "BookSongs", "BookId", "SongId");
    }

    /**
     * Updates the bookmark's row by id and sets lastSeen to now, in memory before the write.
     * Returns true only when exactly one row changed.
     */
    public boolean updateBookmark(Song song, ListEntry bookmark) {
        ContentValues contentValues = new ContentValues();
        bookmark.lastSeen = System.currentTimeMillis();
        contentValues.put("SongId", song.index);
        contentValues.put("Name", bookmark.displayText);
        contentValues.put("PageNum", bookmark.order);
        contentValues.put("ShowInLibrary", bookmark.visible ? 1 : 0);
        contentValues.put("LastModified", bookmark.lastSeen);
        String whereArgs[] = {
                String.valueOf(bookmark.id)
        };

        return database.update("Bookmarks", contentValues, "Id = ?", whereArgs) == 1;
    }

    /**
     * Same as addKey for the Artists table and artistsById.
     */
    public Artist addArtist(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            Artist artist = null;
            long ts = System.currentTimeMillis();

            int index = insertNamedItem("Artists", "Name", name, ts);
            if (index >= 0) {
                artist = new Artist(index, name);
                artist.createdTime = ts;
                artist.modifiedTime = ts;
                artistsById.put(index, artist);
            }
            return artist;
        }
    }

    /**
     * Only Radius (flags) is written, and the song is touched only when a row changed.
     */
    public boolean updateLink(PageTransform link) {
        // Links never inserted (pageId below 0) return false at once, so no row is updated and the
        // song is not touched.
        boolean result = false;
        if (link == null || link.pageId < 0) return result;

        ContentValues values = new ContentValues();
        values.put("Radius", link.flags);
        int count = database.update("Links", values, "Id = ?", new String[]{String.valueOf(link.pageId)});
        result = count > 0;

        if (result && link.target != null) {
            touchSong(link.target);
        }


        return result;
    }

    /**
     * Writes the radius of every link of every song in the setlist, in one transaction. False
     * when a link had no row.
     */
    public boolean saveSetlistRadius(Setlist setlist) {
        // Uses &= rather than stopping early, so every link is still written after a failure. The
        // transaction commits even when result ends up false.
        boolean result = true;
        database.beginTransaction();
        try {
            for (Song song : setlist.songs) {
                for (PageTransform link : song.highlights) {
                    result &= updateLink(link);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Reads the song's bookmarks ordered by page number and hands each to song.attachAnnotation.
     * The projection is null, so columns are read by position as in getLibraryBookmarks.
     */
    public void loadBookmarks(Song song, Object[] songParamArgs) {
        Cursor type = database.query("Bookmarks", null, "SongId = ?",
                songParamArgs, null, null, "PageNum");
        int count = 0;
        boolean unlocked = AppSettings.isUnlocked();
        if (type.moveToFirst()) {
            do {
                try {
                    ListEntry b = new ListEntry(type.getInt(0),
                            type.getString(2),
                            type.getInt(3),
                            type.getInt(4),
                            song);

                    song.attachAnnotation(b);
                } catch (Exception e) {
                    lastError = e.toString();
                }

                count++;
            } while (type.moveToNext() && (!unlocked || count < 2));
        }

        type.close();
    }

    /**
     * Loads the children of a batch MIDI command, in Id order, from BatchMIDI rows whose ParentId
     * is the given command id. Type 3 children without a BatchMidiSysex row are dropped, and other
     * failed rows are recorded and skipped.
     */
    public ArrayList<MidiTrigger> getBatchMidiCommands(int id) {
        ArrayList<MidiTrigger> triggers = new ArrayList<>();
        Cursor cursor = database.query("BatchMIDI", new String[]{
                        "Id",
                        "CommandType",
                        "Cable",
                        "Channel",
                        "MSB",
                        "LSB",
                        "Value",
                        "CustomField",
                        "SendMSB",
                        "SendLSB",
                        "SendValue",
                        "Label"
                }, "ParentId = ?",
                new Object[]{(long) id}, null, null, "Id");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int mid = cursor.getInt(0);

                    int kind = cursor.getInt(1);
                    String sub = cursor.getString(11);
                    if (kind == 3) {
                        byte[] data = getBatchMidiSysex(cursor.getInt(0));
                        if (data != null) {
                            // Batch children carry no ports or load flags, so these are passed as
                            // "" and false.
                            triggers.add(new MidiTrigger(sub, mid, cursor.getInt(2), cursor.getInt(3), data, false, false, "", ""));
                        }
                    } else {
                        triggers.add(new MidiTrigger(sub, mid, kind, cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), false, false,
                                cursor.getInt(8) > 0, cursor.getInt(9) > 0, cursor.getInt(10) > 0, "", ""));
                    }

                } catch (Exception e) {
                    lastError = e.toString();

                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return triggers;
    }

    /**
     * Builds a text annotation from the newest TextboxAnnotations row for the base id; Id ordering
     * makes moveToLast pick the highest Id. Columns are read by position. Returns null when the
     * base has no textbox row.
     */
    protected Annotation loadTextboxAnnotation(int id, int layer, int color, float scaleX, float scaleY, float rotation) {
        Cursor cur = database.query("TextboxAnnotations", null,
                "BaseId = ?",
                new Object[]{(long) id}, null, null,
                "Id");

        Annotation tb = null;

        if (cur.moveToLast()) {
            // pointBuffer must already hold this annotation's points, which loadAnnotations
            // ensures by calling loadAnnotationPoints first.
            tb = new TextAnnotation(
                    cur.getInt(0),
                    id,
                    layer,
                    pointBuffer,
                    cur.getInt(2),
                    cur.getInt(7),
                    cur.getInt(8),
                    cur.getInt(11),
                    cur.getInt(4),
                    cur.getInt(5),
                    cur.getInt(6),
                    cur.getString(3),
                    cur.getInt(9),
                    cur.getInt(10) > 0,
                    color,
                    cur.getInt(12) > 0,
                    cur.getFloat(13),
                    scaleX,
                    scaleY,
                    rotation
            );
        }

        cur.close();

        return tb;
    }

    /**
     * Loads artists from a null projection with no SQL ordering, then sorts them in memory. Empty
     * names become emptyLabel before sorting. Failed rows are recorded and skipped.
     */
    protected boolean loadArtists(ArrayList<Artist> artists) {
        Cursor cursor = database.query("Artists", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);

                    int[] songIds = getArtistSongIds(index);
                    String name = cursor.getString(1);
                    if (name.length() == 0) name = this.emptyLabel;

                    Artist a = new Artist(index, name, songIds, songsById);
                    a.sortOrder = cursor.getInt(2);
                    a.ascending = cursor.getInt(3) > 0;
                    a.createdTime = cursor.getLong(4);
                    a.modifiedTime = cursor.getLong(5);

                    artists.add(a);
                    artistsById.put(index, a);
                } catch (Exception e) {
                    lastError = e.toString();
                    e.printStackTrace();

                }

            } while (cursor.moveToNext());
        }

        Collections.sort(artists);

        cursor.close();
        return true;
    }

    /**
     * Stores the audio file's path in root-relative form; getEntryId supplies the AudioFiles row
     * id.
     */
    public boolean updateAudioFilePath(SetlistItem a) {
        ContentValues values = new ContentValues();
        values.put("File", makeRelativePath(a.getFilePath()));
        String whereArgs[] = {String.valueOf(a.getEntryId())};
        int result = database.update("AudioFiles", values, "Id = ?", whereArgs);


        return result >= 0;
    }

    /**
     * Inserts an AudioFiles row for every entry of s.annotations and stores the new id in entryId.
     * When transactionActive is true, the caller owns the transaction; when replaceExisting is
     * false, old rows are deleted first.
     */
    public boolean saveAudioFiles(Song s, boolean replaceExisting, boolean transactionActive) {
        try {
            if (!transactionActive)
                database.beginTransaction();

            if (!replaceExisting)
                database.delete("AudioFiles", "SongId = ?", new String[]{String.valueOf(s.index)});

            // One ContentValues serves every entry. SongId is set once and the other keys are
            // overwritten on each pass.
            ContentValues songCV = new ContentValues();
            ArrayList<SetlistItem> audioFiles = s.annotations;
            int documentCount = audioFiles.size();

            songCV.put("SongId", s.index);
            for (int i = 0; i < documentCount; i++) {
                SetlistItem a = audioFiles.get(i);
                // Paths are made root-relative; loadAudioFilesById resolves them back.
                songCV.put("File", makeRelativePath(a.filePath));
                songCV.put("Title", a.title);
                songCV.put("FileSource", a.rotation);
                songCV.put("StartPos", a.startOffset);
                songCV.put("EndPos", a.endOffset);
                songCV.put("FileSize", a.dateAdded);
                songCV.put("LastModified", a.dateModified);
                songCV.put("APosition", a.groupId);
                songCV.put("BPosition", a.sectionId);
                songCV.put("ABEnabled", a.hidden ? 1 : 0);
                songCV.put("FullDuration", a.sortOrder);
                songCV.put("Volume", a.speed);
                songCV.put("Artist", a.notes);
                songCV.put("PitchShift", a.transpose);
                songCV.put("TempoSpeed", a.tempo);

                a.entryId = (int) database.insert("AudioFiles",
                        null,
                        songCV);
            }

            if (!transactionActive) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            // On failure, a transaction owned by this call is rolled back. A caller-owned
            // transaction is left open for the caller to end.
            if (!transactionActive) {
                database.endTransaction();
            }
            return false;
        }
    }

    /**
     * The two lists run in parallel: indices.get(i) is the Files row id for pdfs.get(i). Each row
     * gets the relative path and the file's modification time, which java.io.File reports as 0
     * when the file is missing.
     */
    public boolean updateFilePaths(ArrayList<String> pdfs, IntList indices) {
        ContentValues values = new ContentValues();
        int fileCount = pdfs.size();

        boolean result = true;
        for (int i = 0; i < fileCount; i++) {
            String f = pdfs.get(i);
            File fd = new File(f);

            values.put("Path", this.makeRelativePath(f));
            values.put("LastModified", fd.lastModified());
            String whereArgs[] = {String.valueOf(indices.get(i))};
            result &= database.update("Files", values, "Id = ?", whereArgs) >= 0;
        }

        return result;
    }

    /**
     * Deletes the bookmark's row and, when a row went away and a song is given, clears listEntry
     * on the page the bookmark pointed to. Returns true only for exactly one deleted row.
     */
    public boolean deleteBookmark(Song song, ListEntry selectedBookmark) {
        if (selectedBookmark == null) return false;

        int result = database.delete("Bookmarks", "Id = ?", new String[]{String.valueOf(selectedBookmark.id)});
        if (result > 0 && song != null) {
            PageSettings p = song.getPage(selectedBookmark.order);
            if (p != null) p.listEntry = null;
        }
        return result == 1;
    }

    /**
     * Deletes a stored link by its row id. Links without an id return false without touching the
     * table.
     */
    public boolean deleteLink(PageTransform link) {
        boolean result = false;
        if (link != null && link.pageId >= 0) {
            int changes = database.delete("Links", "Id = ?", new String[]{String.valueOf(link.pageId)});
            result = changes == 1;
        }


        return result;
    }

    /**
     * Writes the radius of every link in the setlist's songs and commits that transaction before
     * deleteSetlist2 runs. The two steps therefore commit separately.
     */
    public boolean deleteSetlist(Setlist setlist) {
        if (setlist == null) return false;

        database.beginTransaction();
        for (Song s : setlist.songs) {
            for (PageTransform p : s.highlights) {
                updateLink(p);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        return deleteSetlist2(setlist);
    }

    /**
     * Updates one AudioFiles row's Volume inside a transaction of its own. Any exception rolls it
     * back and returns false.
     */
    public boolean updateAudioVolume(SetlistItem selectedAudio, float volume) {
        try {
            database.beginTransaction();
            ContentValues volumeValue = new ContentValues();
            volumeValue.put("Volume", volume);
            database.update("AudioFiles", volumeValue,
                    "Id = ?",
                    new String[]{String.valueOf(selectedAudio.entryId)});
            database.setTransactionSuccessful();

            database.endTransaction();
            return true;
        } catch (Exception e) {
            database.endTransaction();
            return false;
        }
    }

    /**
     * Writes EndPos from endOffset and FullDuration from sortOrder. False when no row matched or
     * the update threw.
     */
    public boolean updateAudioTiming(SetlistItem af) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("EndPos", af.endOffset);
            values.put("FullDuration", af.sortOrder);
            result = database.update("AudioFiles", values,
                    "Id = ?", new String[]{String.valueOf(af.entryId)}) > 0;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Needs settings, a song id and a file row id, all non-negative. Existing settings (position
     * at least 0) are updated by row id. If none changed and insert is true, a row is inserted and
     * its id stored in d.position; otherwise false.
     */
    public boolean saveFileDisplaySettings(int songID, PdfHandle p, boolean insert) {
        if (p.getBookmarks() == null || songID < 0 || p.currentPage < 0) return false;
        try {
            ContentValues cv = new ContentValues();
            DisplaySettings d = p.getBookmarks();
            cv.put("SongId", songID);
            cv.put("FileId", p.currentPage);
            cv.put("FontFamily", d.topMargin);
            cv.put("TitleSize", d.bottomMargin);
            cv.put("MetaSize", d.rightMargin);
            cv.put("LyricsSize", d.pageSpacing);
            cv.put("ChordsSize", d.zoomMode);
            cv.put("LineSpacing", d.scale);
            cv.put("ChordHighlight", d.pageIndex);
            cv.put("ChordColor", d.backgroundColor);
            cv.put("ChordStyle", d.rotation);
            cv.put("Transpose", d.offset);
            cv.put("TransposeKey", d.selectedPage);
            cv.put("Capo", d.scrollOffset);
            cv.put("NumberChords", d.viewMode);
            cv.put("ShowTitle", d.showAnnotations ? 1 : 0);
            cv.put("ShowMeta", d.nightMode ? 1 : 0);
            cv.put("ShowLyrics", d.twoPage ? 1 : 0);
            cv.put("ShowChords", d.smoothScroll ? 1 : 0);
            cv.put("EnableTranpose", d.dirty ? 1 : 0);
            cv.put("EnableCapo", d.locked ? 1 : 0);
            cv.put("ShowTabs", d.keepAwake ? 1 : 0);
            cv.put("Structure", d.caption);
            // The key is stored by its index; loadTextDisplaySettings rebuilds the ChordKey from
            // that index.
            cv.put("Key", d.bounds.getIndex());
            cv.put("Encoding", d.leftMargin);
            cv.put("TabSize", d.zoomLevel);
            cv.put("ChorusSize", d.fitMode);
            cv.put("RTL", d.autoScroll ? 1 : 0);

            if (d.position >= 0) {
                int updates = database.update("TextDisplaySettings", cv, "Id = ? ", new String[]{String.valueOf(d.position)});
                if (updates > 0)
                    return true;
            }
            // With insert false, a missing row is not recreated. Callers that only want to refresh
            // existing rows pass false.
            if (insert) {
                d.position = (int) database.insert("TextDisplaySettings", null, cv);
                return d.position >= 0;
            }
            return false;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }
    }

    /**
     * The update has no WHERE clause, so these values go into every TextDisplaySettings row, not
     * only the row behind d. Transpose, capo and their enable flags are left out and keep each
     * row's own values.
     */
    public boolean updateTextDisplaySettings(DisplaySettings d) {
        if (d == null) return false;

        try {
            ContentValues cv = new ContentValues();
            cv.put("FontFamily", d.topMargin);
            cv.put("TitleSize", d.bottomMargin);
            cv.put("MetaSize", d.rightMargin);
            cv.put("LyricsSize", d.pageSpacing);
            cv.put("ChordsSize", d.zoomMode);
            cv.put("LineSpacing", d.scale);
            cv.put("ChordHighlight", d.pageIndex);
            cv.put("ChordColor", d.backgroundColor);
            cv.put("ChordStyle", d.rotation);
            cv.put("NumberChords", d.viewMode);
            cv.put("ShowTitle", d.showAnnotations ? 1 : 0);
            cv.put("ShowMeta", d.nightMode ? 1 : 0);
            cv.put("ShowLyrics", d.twoPage ? 1 : 0);
            cv.put("ShowChords", d.smoothScroll ? 1 : 0);
            cv.put("ShowTabs", d.keepAwake ? 1 : 0);
            cv.put("Structure", d.caption);
            cv.put("Key", d.bounds.getIndex());
            cv.put("Encoding", d.leftMargin);
            cv.put("TabSize", d.zoomLevel);
            cv.put("ChorusSize", d.fitMode);
            cv.put("RTL", d.autoScroll ? 1 : 0);

            database.update("TextDisplaySettings", cv, null, null);

            return true;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }

    }

    /**
     * Inserts a MIDI row for the song and stores its id through setChannel. Type 3 adds a
     * MidiSysex row, and type 7 saves each child as a BatchMIDI row under this id. Synchronized,
     * so two threads cannot interleave command inserts through this method.
     */
    public synchronized boolean saveMidiCommand(MidiTrigger t, Song s) {
        ContentValues cv = new ContentValues();
        cv.put("SongId", s.index);
        cv.put("CommandType", t.getType());
        cv.put("Cable", t.getPort());
        cv.put("Channel", t.getGroup());
        cv.put("MSB", t.getData1());
        cv.put("LSB", t.getData3());
        cv.put("Value", t.getData2());
        cv.put("CustomField", t.getValue());
        cv.put("SendOnLoad", t.isActive() ? 1 : 0);
        cv.put("LoadOnRecv", t.isToggle() ? 1 : 0);
        cv.put("SendMSB", t.isNoteOn() ? 1 : 0);
        cv.put("SendLSB", t.isNoteOff() ? 1 : 0);
        cv.put("SendValue", t.isLastOne() ? 1 : 0);
        cv.put("InputPort", t.getFilter());
        cv.put("OutputPort", t.getLabel());
        cv.put("Label", t.getName());
        int mid = (int) database.insert("MIDI", null, cv);
        // The id must be set before the children are saved, because saveBatchMidiCommand reads the
        // parent's channel as ParentId.
        t.setChannel(mid);

        boolean result = true;
        if (mid >= 0) {
            if (t.getType() == 3) {
                cv.clear();
                cv.put("MidiId", mid);
                cv.put("SongId", s.index);

                byte[] sysexBytes = t.getSysex();
                // A null sysex is stored and kept as an empty array, so a later load still finds a
                // row and keeps the command.
                if (sysexBytes == null) {
                    sysexBytes = new byte[0];
                    t.setSysex(sysexBytes);
                }
                cv.put("SysexBytes", sysexBytes);
                database.insert("MidiSysex", null, cv);
            } else if (t.getType() == 7) {
                ArrayList<MidiTrigger> children = t.getChildren();
                for (MidiTrigger child : children) {
                    saveBatchMidiCommand(child, t, s);
                }
            }
        } else {
            result = false;
        }

        return result;
    }


    /**
     * Inserts one batch child under group.channel. A type 3 child also gets a BatchMidiSysex row.
     * The child's channel receives its own row id, or -1 on failure.
     */
    public boolean saveBatchMidiCommand(MidiTrigger t, MidiTrigger group, Song s) {
        ContentValues cv = new ContentValues();
        cv.put("SongId", s.index);
        cv.put("ParentId", group.channel);
        cv.put("CommandType", t.getType());
        cv.put("Cable", t.getPort());
        cv.put("Channel", t.getGroup());
        cv.put("MSB", t.getData1());
        cv.put("LSB", t.getData3());
        cv.put("Value", t.getData2());
        cv.put("CustomField", t.getValue());
        cv.put("SendMSB", t.isNoteOn() ? 1 : 0);
        cv.put("SendLSB", t.isNoteOff() ? 1 : 0);
        cv.put("SendValue", t.isLastOne() ? 1 : 0);
        cv.put("Label", t.getName());
        int mid = (int) database.insert("BatchMIDI", null, cv);

        boolean result = true;
        if (mid >= 0) {
            if (t.getType() == 3) {
                cv.clear();
                cv.put("MidiId", mid);
                cv.put("SongId", s.index);

                byte[] sysexBytes = t.getSysex();
                if (sysexBytes == null) {
                    sysexBytes = new byte[0];
                    t.setSysex(sysexBytes);
                }
                cv.put("SysexBytes", sysexBytes);
                database.insert("BatchMidiSysex", null, cv);
            }
        } else {
            result = false;
        }
        t.setChannel(mid);
        return result;
    }


    /**
     * Inserts a smart button for the song and stores its row id in groupId. Kind 0 buttons also
     * get their MIDI children saved. If that fails, the method returns false before marking the
     * transaction successful, which rolls back the button row.
     */
    public boolean insertDrawElement(Song song, DrawElement b) {
        String file;
        b.owner = song;

        database.beginTransaction();

        try {
            file = b.label;
            // Kinds 9 and 13 hold a file path in label, stored relative; loadSmartButtons resolves
            // actions 9 and 13 back to absolute.
            if (b.kind == 9 || b.kind == 13) {
                file = makeRelativePath(file);
            }

            ContentValues cv = new ContentValues();
            cv.put("SongId", song.index);
            cv.put("Label", b.fontName);
            cv.put("Page", b.colorValue);
            cv.put("Action", b.kind);
            cv.put("Value", b.paramA);
            cv.put("Value2", b.paramB);
            cv.put("XPos", b.originX);
            cv.put("YPos", b.originY);
            cv.put("ZoomX", b.scaleX);
            cv.put("ZoomY", b.scaleY);
            cv.put("File", file);
            cv.put("Size", b.weight);
            b.groupId = (int) database.insert("SmartButtons", null, cv);

            // The MIDI children need the button's row id, so they are saved only after the insert
            // succeeds.
            if (b.groupId >= 0 && b.kind == 0 && !saveSmartButtonMidi(b)) {
                return false;
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }


        return b.groupId >= 0;
    }

    /**
     * Updates the row behind oldButton.groupId with oldButton's values. newButton only decides
     * whether the existing SmartButtonMIDI rows are deleted first. When oldButton is kind 0,
     * saveSmartButtonMidi inserts its children again; a failure there rolls the whole update back.
     */
    public boolean updateSmartButton(DrawElement oldButton, DrawElement newButton) {
        database.beginTransaction();
        try {
            String file = oldButton.label;
            if (oldButton.kind == 9 || oldButton.kind == 13) {
                file = makeRelativePath(file);
            }

            ContentValues cv = new ContentValues();
            cv.put("Action", oldButton.kind);
            cv.put("Label", oldButton.fontName);
            cv.put("Value", oldButton.paramA);
            cv.put("Value2", oldButton.paramB);
            cv.put("XPos", oldButton.originX);
            cv.put("YPos", oldButton.originY);
            cv.put("Page", oldButton.colorValue);
            cv.put("File", file);
            String[] whereArgs = {String.valueOf(oldButton.groupId)};

            if (newButton.children != null && newButton.children.size() > 0) {
                database.delete("SmartButtonMIDI", "ButtonId = ?", whereArgs);
            }
            database.update("SmartButtons", cv, "Id = ?", whereArgs);
            boolean result = true;
            if (oldButton.kind == 0) {
                result = saveSmartButtonMidi(oldButton);
            }

            if (result) {
                database.setTransactionSuccessful();
            } else {
                return false;
            }

        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Inserts one SmartButtonMIDI row per child of the button and stores each row id in the
     * child's channel. Type 3 children also get a SmartMidiSysex row keyed by that id. b.owner
     * must be set, since its index fills SongId.
     */
    public boolean saveSmartButtonMidi(DrawElement b) {
        try {

            boolean success = true;
            for (MidiTrigger trigger : b.children) {
                ContentValues values = new ContentValues();
                values.put("ButtonId", b.groupId);
                values.put("SongId", b.owner.index);
                values.put("CommandType", trigger.type);
                values.put("Cable", trigger.port);
                values.put("Channel", trigger.group);
                values.put("MSB", trigger.data1);
                values.put("LSB", trigger.data3);
                values.put("Value", trigger.data2);
                values.put("CustomField", trigger.value);
                values.put("SendMSB", trigger.noteOn);
                values.put("SendLSB", trigger.noteOff);
                values.put("SendValue", trigger.lastOne);
                values.put("OutputPort", trigger.label);
                values.put("Label", trigger.name);

                trigger.channel = (int) database.insert("SmartButtonMIDI", null, values);
                // The &= keeps inserting the remaining children after a failure, and the result
                // reports whether all of them succeeded.
                success &= trigger.channel >= 0;
                if (trigger.channel >= 0 && trigger.type == 3) {
                    values.clear();
                    values.put("MidiId", trigger.channel);
                    values.put("SongId", b.owner.index);

                    byte[] sysexBytes = trigger.getSysex();
                    if (sysexBytes == null) {
                        sysexBytes = new byte[0];
                        trigger.setSysex(sysexBytes);
                    }
                    values.put("SysexBytes", sysexBytes);
                    database.insert("SmartMidiSysex", null, values);
                }

            }
            return success;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }
    }

    /**
     * Inserts one MetronomeBeatsPerPage row for the page from pageOffset. loadMetronomeSettings
     * reads it back into the same field.
     */
    public boolean saveMetronomeBeats(Song song, PageSettings p) {
        ContentValues cv = new ContentValues();
        cv.put("SongId", song.index);
        cv.put("Page", p.y);
        cv.put("BeatsPerPage", p.pageOffset);
        return database.insert("MetronomeBeatsPerPage", null, cv) >= 0;
    }

    /**
     * The update has no WHERE clause, so every song's AutoScroll row takes these values. In-memory
     * viewSettings objects are not changed.
     */
    public boolean updateAllAutoScrollSettings(int behavior, int fixedDuration, int scrollPercent, int pauseDuration, boolean scrollOnLoad, int speed, int timeBeforeScroll) {
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("Behavior", behavior);
            values.put("PauseDuration", pauseDuration);
            values.put("Speed", speed);
            values.put("FixedDuration", fixedDuration);
            values.put("ScrollPercent", scrollPercent);
            values.put("ScrollOnLoad", scrollOnLoad ? 1 : 0);
            values.put("TimeBeforeScroll", timeBeforeScroll);
            database.update("AutoScroll", values, null, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        } catch (Exception e) {
            lastError = e.toString();
            database.endTransaction();
            return false;
        }
    }

    /**
     * Applies one set of auto-scroll values to each listed song in one transaction: update by
     * stored row id, otherwise insert and store the new id in startPage. A song whose write fails
     * sets the result false, but the others are still written and committed.
     */
    public boolean saveAutoScrollForSongs(ArrayList<Song> songs, int behavior, int fixedDuration, int scrollPercent, int pauseDuration, boolean scrollOnLoad, int speed, int timeBeforeScroll) {
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            boolean success = true;
            for (Song song : songs) {
                boolean newEntry = song.viewSettings == null;
                if (newEntry) {
                    // Songs without settings get a clone of the defaults with endPage set to their
                    // id, mirroring saveAutoScroll. Only the columns are overwritten; the clone
                    // keeps the default values in memory.
                    song.viewSettings = ScrollSettings.scrollConfig.clone();
                    song.viewSettings.endPage = song.index;
                }
                // The reused ContentValues gets every key again on each pass, so no value carries
                // over between songs.
                values.put("SongId", song.index);
                values.put("Behavior", behavior);
                values.put("PauseDuration", pauseDuration);
                values.put("Speed", speed);
                values.put("FixedDuration", fixedDuration);
                values.put("ScrollPercent", scrollPercent);
                values.put("ScrollOnLoad", scrollOnLoad ? 1 : 0);
                values.put("TimeBeforeScroll", timeBeforeScroll);
                if (!newEntry && song.viewSettings.startPage >= 0) {
                    // Zero updated rows means the stored id has no row, so the code falls through
                    // to insert a replacement.
                    if (database.update("AutoScroll", values, "Id = ?", new String[]{String.valueOf(song.viewSettings.startPage)}) > 0) {
                        continue;
                    }
                    long index = database.insert("AutoScroll", null, values);
                    if (index >= 0) {
                        song.viewSettings.startPage = (int) index;
                        continue;
                    }
                } else {
                    long index = database.insert("AutoScroll", null, values);
                    if (index >= 0) {
                        song.viewSettings.startPage = (int) index;
                        continue;
                    }
                }
                success = false;
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return success;
        } catch (Exception e) {
            lastError = e.toString();
            database.endTransaction();
            return false;
        }
    }

    /**
     * Same as addKey, but the Books table keeps its name in a Title column.
     */
    public Book addBook(String name) {
        if (name.length() == 0) //not allowed to add empty values
            return null;
        else {
            Book book = null;
            long ts = System.currentTimeMillis();
            int index = insertNamedItem("Books", "Title", name, ts);
            if (index >= 0) {
                book = new Book(index, name);
                book.createdTime = ts;
                book.modifiedTime = ts;
                booksById.put(index, book);
            }
            return book;
        }
    }

    /**
     * Inserts one tempo at the given list position for the song. False for a null song or a failed
     * insert.
     */
    public boolean saveTempo(int tempo, int tempoIndex, Song song) {
        if (song == null) return false;
        ContentValues values = new ContentValues();
        values.put("SongId", song.index);
        values.put("Tempo", tempo);
        values.put("TempoIndex", tempoIndex);
        return database.insert("Tempos", null, values) >= 0;
    }

    /**
     * Deletes the tempo at one TempoIndex for the song. Other tempos keep their stored indexes, so
     * the indexes can have gaps afterwards.
     */
    public boolean deleteTempo(int tempoIndex, Song song) {
        return song != null && database.delete("Tempos", "SongId = ? AND TempoIndex = ?",
                new String[]{String.valueOf(song.index), String.valueOf(tempoIndex)}) >= 0;
    }

    /**
     * Shared insert for every add* method. New rows get DateCreated and LastModified from
     * timestamp and Ascending 1. Returns the new row id, or -1 for an empty value or an exception,
     * recorded in lastError.
     */
    protected int insertNamedItem(String table, String column, String value, long timestamp) {
        long insert;
        try {
            if (value.length() == 0) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put(column, value);
            values.put("DateCreated", timestamp);
            values.put("LastModified", timestamp);
            values.put("Ascending", 1);
            insert = database.insert(table, null, values);
        } catch (Exception e) {
            lastError = e.toString();
            e.printStackTrace();
            return -1;
        }
        return (int) insert;
    }

    /**
     * Links every song to the list through the join table named by its TableInfo, in one
     * transaction. Any failed insert rolls back all of them and leaves the in-memory list
     * unchanged.
     */
    public boolean addSongsToList(SongList list, ArrayList<Song> songs) {
        if (songs != null && list != null) {
            try {
                database.beginTransaction();
                TableInfo info = list.getTypeInfo();
                ContentValues values = new ContentValues();
                // The group column stays fixed across the loop; only the song column changes for
                // each insert.
                values.put(info.joinGroupColumn, list.id);
                boolean success = true;
                for (Song song : songs) {
                    values.put(info.joinSongColumn, song.index);
                    success &= database.insert(info.joinTable, null, values) >= 0;
                }
                if (success) {
                    list.addSongs(songs);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    return true;
                }
                database.endTransaction();
                return false;
            } catch (Exception e) {
                database.endTransaction();
                lastError = e.toString();
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Default form: adds the song to the in-memory list and updates the list's LastModified to
     * now.
     */
    public boolean addAttachmentTo(SongList list, Song song) {
        return addAttachmentTo(list, song, true, true);
    }

    /**
     * Inserts one join row, then updates memory. The song is added to the list when the list
     * supports sorting or does not already contain it, so only sortable lists can hold it twice.
     * Returns false for null arguments or a failed insert.
     */
    public boolean addAttachmentTo(SongList list, Song song, boolean addToList, boolean updateTimestamp) {
        if (song != null && list != null) {
            try {
                TableInfo info = list.getTypeInfo();
                ContentValues values = new ContentValues();
                values.put(info.joinGroupColumn, list.id);
                values.put(info.joinSongColumn, song.index);
                if (database.insert(info.joinTable, null, values) >= 0) {
                    if (addToList && (list.supportsSorting() || !list.songs.contains(song))) {
                        list.addSong(song);
                    }
                    if (updateTimestamp) {
                        updateItemTimestamp(list, true);
                    }
                    return true;
                }
            } catch (Exception e) {
                lastError = e.toString();
                e.printStackTrace();
            }
        }
        return false;
    }

    // items are compared by their display text
    <T extends SongList> boolean containsItem(T[] items, SongList item) {
        if (items == null) {
            return false;
        }
        // Matching by display text means two different items with the same name count as the same
        // item.
        String name = item.toString();
        for (T existing : items) {
            if (existing.toString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list's type id chooses which of the song's arrays to search: 1 collections, 2 artists, 3
     * books, 4 genres, 5 keys, 6 source types, 7 custom groups, 8 composers, 9 signatures, 10
     * years. Any other id gives false.
     */
    public boolean isSongInList(Song song, SongList list) {
        int type = list.getTypeId();
        if (type == 3) {
            return containsItem(song.books, list);
        }
        if (type == 2) {
            return containsItem(song.artists, list);
        }
        if (type == 8) {
            return containsItem(song.composers, list);
        }
        if (type == 7) {
            return containsItem(song.customGroups, list);
        }
        if (type == 4) {
            return containsItem(song.genres, list);
        }
        if (type == 5) {
            return containsItem(song.keys, list);
        }
        if (type == 9) {
            return containsItem(song.signatures, list);
        }
        if (type == 6) {
            return containsItem(song.sourceTypes, list);
        }
        if (type == 10) {
            return containsItem(song.years, list);
        }
        if (type == 1) {
            return containsItem(song.collections, list);
        }
        return false;
    }

    /**
     * Uses the same type-id mapping as isSongInList and casts the list to the matching class, so a
     * list whose type id does not match its class throws ClassCastException. Only memory changes
     * here, apart from the optional timestamp update through touchSong.
     */
    public void addItemToSong(SongList list, Song song, boolean touch) {
        int type = list.getTypeId();
        if (type == 3) {
            song.addBook((Book) list);
        } else if (type == 2) {
            song.addArtist((Artist) list);
        } else if (type == 8) {
            song.addComposer((Composer) list);
        } else if (type == 7) {
            song.addCustomGroup((CustomGroup) list);
        } else if (type == 4) {
            song.addGenre((Genre) list);
        } else if (type == 5) {
            song.addKey((Key) list);
        } else if (type == 9) {
            song.addSignature((Signature) list);
        } else if (type == 6) {
            song.addSourceType((SourceList) list);
        } else if (type == 10) {
            song.addYear((Year) list);
        } else if (type == 1) {
            song.addCollection((Collection) list);
        }
        if (touch) {
            touchSong(song);
        }
    }

    /**
     * Writes the list's LastModified to the table and id column named by its TableInfo. With
     * updateTime true, the timestamp is first set to now; with false, the value already in the
     * object is stored, as deleteSong does.
     */
    public boolean updateItemTimestamp(SongList list, boolean updateTime) {
        boolean result = false;
        try {
            if (updateTime) {
                list.modifiedTime = System.currentTimeMillis();
            }
            String[] whereArgs = {String.valueOf(list.id)};
            TableInfo info = list.getTypeInfo();
            ContentValues values = new ContentValues();
            values.put("LastModified", list.modifiedTime);
            if (database.update(info.tableName, values, info.idColumn + " = ?", whereArgs) > 0) {
                result = true;
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        return result;
    }

    /**
     * Always inserts a new MetronomeSettings row from the song's metronome and stores the row id,
     * or -1, in its id, so later saveMetronomeSettings calls update that row.
     */
    public boolean insertMetronomeSettings(Song song) {
        SongState f = song.metronome;
        ContentValues cv = new ContentValues();
        cv.put("SongId", song.index);
        cv.put("Sig1", f.sig1);
        cv.put("Sig2", f.sig2);
        cv.put("Subdivision", f.subdivision);
        cv.put("SoundFX", f.soundFx);
        cv.put("AccentFirst", f.accentFirst ? 1 : 0);
        cv.put("AutoStart", f.autoStart ? 1 : 0);
        cv.put("CountIn", f.countIn ? 1 : 0);
        cv.put("NumberCount", f.numberCount);
        cv.put("AutoTurn", f.autoTurn ? 1 : 0);
        f.id = (int) database.insert("MetronomeSettings", null, cv);
        return f.id >= 0L;
    }

    /**
     * Builds the song's annotation layers from AnnotationsBase rows ordered by page and gives
     * every page a layers object. Pages before a row's page take the layers collected so far, and
     * the last page with annotations and all pages after it are filled at the end. Returns false
     * only when the context is gone, since density comes from the display metrics.
     */
    public boolean loadAnnotations(Song song, Object[] songParamArgs) {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        Cursor cursor = database.query("AnnotationsBase",
                new String[]{"Id", "Page", "Type", "GroupNum", "Alpha", "Zoom", "ZoomY"}, "SongId = ?", songParamArgs, null, null,
                "Page");
        AnnotationLayers layers = new AnnotationLayers();
        float density = context.getResources().getDisplayMetrics().density;
        int page;
        if (cursor.moveToFirst()) {
            page = 0;
            do {
                try {
                    int annotationPage = cursor.getInt(1);
                    PdfHandle file = song.getSongAt(annotationPage);
                    // assign the collected layers to every page up to this one
                    for (; page < annotationPage; page++) {
                        PageSettings p = song.getPage(page);
                        // ChordPro and text files can lack PageSettings for a page, so a pending
                        // page is created to hold its annotations.
                        if (p == null && file != null && (file.isChordProFile() || file.isTextFile())) {
                            p = song.addPendingPage(file);
                        }
                        if (p != null) {
                            p.annotations = layers;
                        }
                        layers = new AnnotationLayers();
                    }
                    int id = cursor.getInt(0);
                    int group = cursor.getInt(3);
                    int type = cursor.getInt(2);
                    int alpha = cursor.getInt(4);
                    float zoomX = cursor.getFloat(5);
                    float zoomY = cursor.getFloat(6);
                    // A stored zoom of 0 means none was saved. X falls back to 1, and Y then
                    // copies X, so both zeros become 1 and 1.
                    if (zoomX == 0.0F) {
                        zoomX = 1.0F;
                    }
                    if (zoomY == 0.0F) {
                        zoomY = zoomX;
                    }
                    // Types 0 to 3 all need points: 3 is a stamp, 1 and 2 are drawn shapes, and 0
                    // is a text box. Any other type is logged and skipped.
                    if (type >= 0 && type <= 3) {
                        // Points must load before the annotation loaders, because each loader
                        // passes the refreshed pointBuffer to its constructor.
                        int pointCount = loadAnnotationPoints(id);
                        if (pointCount <= 0) {
                            Log.d("mbs_pro", "Unable to read path");
                        } else {
                            Annotation annotation;
                            if (type != 1 && type != 2) {
                                if (type == 3) {
                                    annotation = loadStampAnnotation(id, group, alpha, density, zoomX, zoomY);
                                } else {
                                    annotation = loadTextboxAnnotation(id, group, alpha, density, zoomX, zoomY);
                                }
                            } else {
                                annotation = loadDrawAnnotation(id, group, pointCount, type, alpha, density, zoomX, zoomY);
                            }
                            if (annotation != null) {
                                layers.addAnnotation(group, annotation);
                            }
                        }
                    } else {
                        Log.d("mbs_pro", "Annotation encountered with invalid type: " + id);
                    }
                } catch (Exception e) {
                    lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        } else {
            page = 0;
        }
        if (page < 0) {
            page = 0;
        }
        // The layers still being collected belong to the last page that had annotations, or to
        // page 0 when there were none.
        PageSettings p = song.getPage(page);
        if (p != null) {
            p.annotations = layers;
        }
        // Pages after that one get empty layers, so every page up to totalPages - 1 ends with a
        // non-null layers object when its PageSettings exists.
        while (page < song.totalPages - 1) {
            page++;
            PageSettings next = song.getPage(page);
            if (next != null) {
                next.annotations = new AnnotationLayers();
            }
        }
        cursor.close();
        return true;
    }

    /**
     * Builds a drawn shape from the newest DrawAnnotations row for the base id: with Id ordering,
     * moveToLast picks the highest Id. Draw mode 0 is PolylineAnnotation, 3 FreehandAnnotation
     * (smoothed by column 7), 2 oval and 1 rectangle, as each class's data kind says. A draw or
     * pen mode outside 0..3 gives null, so the annotation is dropped.
     */
    protected Annotation loadDrawAnnotation(int id, int layer, int pointCount, int type, int alpha, float density,
            float scaleX, float scaleY) {
        Cursor cursor = database.query("DrawAnnotations", null, "BaseId = ?", new Object[]{(long) id}, null, null, "Id");
        StrokedShape shape;
        if (cursor.moveToLast()) {
            boolean highlighter;
            if (type == 2) {
                highlighter = true;
            } else {
                highlighter = false;
            }
            int drawMode = cursor.getInt(5);
            // Both checks close the cursor before returning null, because the close at the end of
            // the method is skipped by an early return.
            if (drawMode < 0 || drawMode >= 4) {
                Log.d("mbs_pro", "Annotation encountered with invalid draw mode: " + id);
                cursor.close();
                return null;
            }
            int annotationId = cursor.getInt(0);
            int color = cursor.getInt(2);
            int strokeWidth = cursor.getInt(4);
            int penMode = cursor.getInt(6);
            if (penMode < 0 || penMode > 3) {
                Log.d("mbs_pro", "Annotation encountered with invalid pen mode : " + id);
                cursor.close();
                return null;
            }
            if (drawMode == 0) {
                shape = new PolylineAnnotation(annotationId, id, layer, pointBuffer, pointCount, color, strokeWidth, highlighter, penMode, alpha, density, scaleX, scaleY);
            } else if (drawMode == 3) {
                shape = new FreehandAnnotation(annotationId, id, layer, pointBuffer, pointCount, color, strokeWidth, highlighter, penMode, alpha, cursor.getInt(7), density, scaleX, scaleY);
            } else {
                // Only the rectangle and oval read a fill color; FreehandAnnotation reads column 7
                // instead.
                int fillColor = cursor.getInt(3);
                if (drawMode == 2) {
                    shape = new OvalShape(annotationId, id, layer, pointBuffer, color, fillColor, strokeWidth, highlighter, penMode, alpha, density, scaleX, scaleY);
                } else {
                    shape = new ShapeRectAnnotation(annotationId, id, layer, pointBuffer, color, fillColor, strokeWidth, highlighter, penMode, alpha, density, scaleX, scaleY);
                }
            }
        } else {
            shape = null;
        }
        cursor.close();
        return shape;
    }

    /**
     * Builds a stamp from the newest StampAnnotations row for the base id; Id ordering makes
     * moveToLast pick the highest Id. Returns null when none exists. pointBuffer must already hold
     * the stamp's points.
     */
    protected Annotation loadStampAnnotation(int id, int layer, int alpha, float density, float scaleX, float scaleY) {
        Cursor cursor = database.query("StampAnnotations", null, "BaseId = ?", new Object[]{(long) id}, null, null,
                "Id");
        StampAnnotation stamp = cursor.moveToLast()
                ? new StampAnnotation(cursor.getInt(0), id, layer, pointBuffer, cursor.getInt(2), cursor.getInt(4), cursor.getString(3), alpha, density,
                scaleX, scaleY) : null;
        cursor.close();
        return stamp;
    }

    // reads the stored point doubles into pointBuffer and returns how many were read
    protected int loadAnnotationPoints(int id) {
        // Only the first AnnotationPoints row, by Id, is read. Each 8-byte little-endian double
        // becomes one float, so a 32-byte blob yields 4 values. With no row, 0 is returned and
        // pointBuffer keeps its previous contents.
        int offset = 0;
        Cursor cursor = database.query("AnnotationPoints", new String[]{"Points"}, "AnnotationId = ?", new Object[]{(long) id}, null, null,
                "Id");
        int count;
        if (cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            float[] points = new float[blob.length / 8];
            ByteBuffer buffer = ByteBuffer.wrap(blob);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            count = 0;
            while (offset < blob.length) {
                points[count] = (float) buffer.getDouble();
                offset += 8;
                count++;
            }
            pointBuffer = points;
        } else {
            count = 0;
        }
        cursor.close();
        return count;
    }

    /**
     * Loads books ordered by Title from a null projection, so columns are read by position. Empty
     * titles become emptyLabel; failed rows are recorded and skipped.
     */
    protected boolean loadBooks(ArrayList<Book> books) {
        Cursor cursor = database.query("Books", null, null, null, null, null, "Title");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int index = cursor.getInt(0);
                    int[] songIds = getBookSongIds(index);
                    String name = cursor.getString(1);
                    if (name.length() == 0) name = this.emptyLabel;

                    Book b = new Book(index, name, songIds, songsById);
                    b.sortOrder = cursor.getInt(2);
                    b.ascending = cursor.getInt(3) > 0;
                    b.createdTime = cursor.getLong(4);
                    b.modifiedTime = cursor.getLong(5);
                    books.add(b);
                    booksById.put(b.id, b);
                } catch (Exception e) {
                    lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Replaces the setlist's songStyles with its SetlistSongNotes rows, keyed by song id. A second
     * row for the same song overwrites the first. False when the setlist has no id or the database
     * is closed, and songStyles is then left as it was.
     */
    public boolean loadSetlistSongNotes(Setlist setlist) {
        if (setlist.id >= 0 && isOpen()) {
            setlist.songStyles = new SparseArray<>();
            Cursor cursor = database.query("SetlistSongNotes",
                    new String[]{"Id", "SongId", "ShowNotesOnLoad", "DisplayTime", "Notes", "TextSize", "Alignment"},
                    "SetlistId=?", new Object[]{(long) setlist.id}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        SetlistSongEntry notes = new SetlistSongEntry(cursor.getInt(0), cursor.getInt(1), setlist.id, cursor.getString(4), cursor.getInt(2) > 0,
                                cursor.getInt(3), cursor.getInt(5), cursor.getInt(6));
                        setlist.songStyles.put(notes.songId, notes);
                    } catch (Exception e) {
                        lastError = e.toString();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Reads one column of a join table for every row matching id, in orderBy order. For example,
     * Year 4 with YearsSongs rows for songs 10 and 12 gives {10, 12}. No matches give null, not an
     * empty array, so callers and constructors must accept null.
     */
    protected int[] queryRelatedIds(int id, String table, String column, String whereColumn, String orderBy) {
        Cursor cursor = database.query(table, new String[]{column}, whereColumn + " = ?", new Object[]{(long) id}, null, null, orderBy);
        int[] ids;
        if (cursor.moveToFirst()) {
            ids = new int[cursor.getCount()];
            int i = 0;
            do {
                ids[i] = cursor.getInt(0);
                i++;
            } while (cursor.moveToNext());
        } else {
            ids = null;
        }
        cursor.close();
        return ids;
    }

    /**
     * Looks up the song's rows in a join table and maps each id through items. Unknown ids are
     * skipped and duplicates collapse in the HashSet, so the list has each item once in no set
     * order. A failing query returns the items found before it.
     */
    public <T> ArrayList<T> loadRelatedItems(Song song, SparseArray<T> items, String table, String column, String whereColumn) {
        HashSet<T> set = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = database.query(table, new String[]{column}, whereColumn + " = ?", new Object[]{(long) song.index}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    T item = items.get(cursor.getInt(0));
                    if (item != null) {
                        set.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        if (cursor != null) {
            cursor.close();
        }
        return new ArrayList<>(set);
    }

    /**
     * Adds the song back to each item's list unless it is already there. The catch block in
     * deleteSong uses this after copyFrom has restored the song's arrays.
     */
    private <T extends SongList> void restoreSongItems(T[] items, Song song) {
        if (items != null) {
            for (SongList item : items) {
                if (!item.songs.contains(song)) {
                    item.songs.add(song);
                }
            }
        }
    }

    /**
     * Deletes every AnnotationsBase row of the song, then the points and detail rows of each
     * annotation held in its pages; base rows were already removed in bulk. When transactionActive
     * is false, the method runs and commits its own transaction, and it commits even after an
     * error caught here.
     */
    public void saveAnnotationsForSong(Song song, String[] songParamArgs, boolean transactionActive) {
        if (!transactionActive) {
            database.beginTransaction();
        }
        try {
            database.delete("AnnotationsBase", "SongId = ?", songParamArgs);
            for (PageSettings p : song.pages) {
                if (p.annotations != null) {
                    deleteAnnotationLayers(p.annotations, false);
                }
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        if (!transactionActive && isOpen() && database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Public entry that deletes the layers' annotations, base rows included, in one transaction.
     * Empty layers return true without touching the database; null returns false.
     */
    public boolean deleteAnnotationLayers(AnnotationLayers annotations) {
        boolean result = false;
        if (annotations == null) {
            return false;
        }
        if (annotations.size() == 0) {
            return true;
        }
        database.beginTransaction();
        try {
            deleteAnnotationLayers(annotations, true);
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            lastError = e.toString();
        }
        database.endTransaction();
        return result;
    }

    /**
     * For every annotation id, deletes its points and any draw, stamp or textbox row, whichever
     * exist. The base row goes only when deleteBase is true, since saveAnnotationsForSong has
     * already deleted base rows by song.
     */
    public void deleteAnnotationLayers(AnnotationLayers annotations, boolean deleteBase) {
        int size = annotations.layers.size();
        for (int i = 0; i < size; i++) {
            ArrayList<Annotation> list = annotations.layers.get(i);
            int count = list.size();
            for (int j = 0; j < count; j++) {
                String[] whereArgs = {String.valueOf(list.get(j).getId())};
                database.delete("AnnotationPoints", "AnnotationId = ?", whereArgs);
                database.delete("DrawAnnotations", "BaseId = ?", whereArgs);
                database.delete("StampAnnotations", "BaseId = ?", whereArgs);
                database.delete("TextboxAnnotations", "BaseId = ?", whereArgs);
                if (deleteBase) {
                    database.delete("AnnotationsBase", "Id = ?", whereArgs);
                }
            }
        }
    }

    /**
     * Stores the file's path in root-relative form in the Files row whose id the handle keeps in
     * currentPage.
     */
    public boolean updateFilePath(PdfHandle p) {
        ContentValues values = new ContentValues();
        values.put("Path", makeRelativePath(p.getFilePath()));
        return database.update("Files", values, "Id = ?", new String[]{String.valueOf(p.getCurrentPage())}) >= 0;
    }

    /**
     * Same parallel-list rule as updateFilePaths, for AudioFiles rows: indices.get(i) is the row
     * id for files.get(i).
     */
    public boolean updateAudioFilePaths(ArrayList<String> files, IntList indices) {
        ContentValues values = new ContentValues();
        int fileCount = files.size();

        boolean result = true;
        for (int i = 0; i < fileCount; i++) {
            String f = files.get(i);
            File fd = new File(f);

            values.put("File", makeRelativePath(f));
            values.put("LastModified", fd.lastModified());
            String whereArgs[] = {String.valueOf(indices.get(i))};
            result &= database.update("AudioFiles", values, "Id = ?", whereArgs) >= 0;
        }
        return result;
    }

    /**
     * Finds an item by name with SQL LIKE, which in SQLite ignores ASCII case and treats % and _
     * in name as wildcards. The first matching id is mapped through items, so the result is null
     * when that item is not loaded.
     */
    public SongList findItemByName(TableInfo info, String name, SparseArray<? extends SongList> items) {
        SongList result = null;
        Cursor cursor = null;
        try {
            cursor = database.query(info.tableName, new String[]{info.idColumn}, info.nameColumn + " LIKE ?", new String[]{name}, null, null, null);
            if (cursor.moveToFirst()) {
                result = items.get(cursor.getInt(0));
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts a Bookmarks row for the song. It first sets the bookmark's song and stamps firstSeen
     * and lastSeen with the same time, then stores the row id, or -1, in bookmark.id.
     */
    public boolean addBookmark(Song song, ListEntry bookmark) {
        boolean result = false;
        if (bookmark != null && song != null) {
            bookmark.song = song;
            bookmark.lastSeen = bookmark.firstSeen = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("SongId", song.index);
            values.put("Name", bookmark.displayText);
            values.put("PageNum", bookmark.order);
            values.put("ShowInLibrary", bookmark.visible ? 1 : 0);
            values.put("DateCreated", bookmark.firstSeen);
            values.put("LastModified", bookmark.lastSeen);
            bookmark.id = (int) database.insert("Bookmarks", null, values);
            if (bookmark.id >= 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * link.target must be set. link.pageId takes the new row id, or -1 on failure.
     */
    public boolean insertLink(PageTransform link) {
        // StartPage and EndPage come from mode and index; the remaining fields fill the point,
        // zoom and radius columns that loadLinks reads back by position.
        ContentValues values = new ContentValues();
        values.put("SongId", link.target.index);
        values.put("StartPage", link.mode);
        values.put("StartPointX", link.translateX);
        values.put("StartPointY", link.translateY);
        values.put("EndPage", link.index);
        values.put("EndPointX", link.skewX);
        values.put("EndPointY", link.skewY);
        values.put("ZoomXStart", link.scaleX);
        values.put("ZoomYStart", link.scaleY);
        values.put("ZoomXEnd", link.zoomX);
        values.put("ZoomYEnd", link.zoomY);
        values.put("Radius", link.flags);
        return (link.pageId = (int) database.insert("Links", null, values)) >= 0;
    }

    /**
     * Opens a transaction for callers grouping several calls. Methods that take a
     * transactionActive flag must then be passed true so they do not open or commit their own.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * An open transaction is taken to mean pending, uncommitted writes.
     */
    public boolean hasUnsavedChanges() {
        return database.inTransaction();
    }

    /**
     * Commits when setSuccessful is true, otherwise rolls back. Exceptions, such as ending when no
     * transaction is open, are swallowed.
     */
    public void endTransaction(boolean setSuccessful) {
        try {
            if (setSuccessful) {
                database.setTransactionSuccessful();
            }

            database.endTransaction();
        } catch (Exception e) {

        }
    }

}
