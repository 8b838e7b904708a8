/*
 * Robolectric tests that drive SongDatabase end to end against a real SQLite file in the app's
 * database folder. Each test starts from fresh(), which deletes that file and resets static
 * settings, so no rows or license state carry over between tests. Most tests write through
 * SongDatabase, close it, and open it again, so the asserts read what reached disk rather than
 * what stayed in memory. The exposed-library test swaps the storage settings for a cache folder
 * and restores them in a finally block.
 */
package com.quabevel.mobilesheetspro.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The library's jobs through SongDatabase as the app opens it: DatabaseHelper, then reloadAll. */
@RunWith(RobolectricTestRunner.class)
public class DataLibraryJobsTest {
    /**
     * Robolectric's application context, used both to open the library and to delete its file.
     */
    private Context context;

    @Before
    public void fresh() {
        context = RuntimeEnvironment.getApplication();
        // Removes the library file so open() always builds a new library from scratch.
        context.deleteDatabase(AppSettings.databaseFile);
        // A statusFlags of 0 is the state the last test checks as the free version; it is reset
        // here because that test raises it.
        AppSettings.statusFlags = 0;
        // This flag is static, so it is cleared here to stop one test's library creation from
        // leaking into the next.
        com.quabevel.mobilesheetspro.settings.LibrarySettings.createdDatabaseDefaults = false;
    }

    /**
     * The helper is built only for its effect on db and is never kept; reloadAll must succeed
     * afterward before any list on db is read.
     */
    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    /**
     * Builds a draft song with two PDF handles and one newly added artist, then saves it through
     * the fourteen-list saveSong call. Most lists are empty, and draft.songs and draft.pages come
     * from addSong. Page ranges "1-2" and "1-3" give 2 and 3 pages, so the saved song has 5 pages
     * in all.
     */
    private Song saveSong(SongDatabase db, String title, ArrayList<Collection> collections) {
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle("/music/" + title + "-1.pdf", 0, 1, "1-2", 100, 5), false);
        draft.addSong(new PdfHandle("/music/" + title + "-2.pdf", 0, 1, "1-3", 200, 6), false);
        ArrayList<Artist> artists = new ArrayList<>();
        artists.add(db.addArtist("Artist of " + title));
        return db.saveSong(new ArrayList<>(), artists, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), collections, draft);
    }

    @Test
    public void newLibraryIsCreatedAtVersion54AndLoadsEmpty() {
        // A new library already holds genres but no songs or setlists.
        SongDatabase db = open();
        assertEquals(54, db.database.getVersion());
        assertTrue(db.songs.isEmpty());
        assertTrue(db.setlists.isEmpty());
        assertFalse(db.genres.isEmpty());
    }

    @Test
    public void savedLibraryComesBackWhole() {
        SongDatabase db = open();
        Collection collection = db.addCollection("Classics");
        ArrayList<Collection> collections = new ArrayList<>();
        collections.add(collection);
        Song song = saveSong(db, "Prelude", collections);
        assertNotNull(song);
        Setlist setlist = db.createSetlist("Friday");
        assertTrue(db.addAttachmentTo(setlist, song));
        assertTrue(db.upsertSetlistNote(setlist, new SetlistSongEntry(-1, song.index, setlist.id, "Play softly", true, 5, 20, 1)));
        assertTrue(db.addBookmark(song, new ListEntry(-1, "Chorus", 3, 1, song)));
        // Closing here makes the second open() read everything back from the file.
        db.closeDatabase();

        db = open();
        assertEquals(1, db.songs.size());
        Song back = db.songs.get(0);
        assertEquals("Prelude", back.title);
        assertEquals(2, back.songs.size());
        assertEquals("/music/Prelude-2.pdf", back.songs.get(1).getFilePath());
        assertEquals(3, back.songs.get(1).getPageCount());
        // Pages and bookmarks are read only after loadSongData; reloadAll alone leaves them
        // unchecked.
        db.loadSongData(back);
        assertEquals(5, back.pages.size());
        // The bookmark was added at page 3, so it shows up on pages.get(3).
        assertEquals("Chorus", back.pages.get(3).listEntry.getTitle());
        assertEquals(1, back.artists.length);
        assertEquals(1, db.collections.size());
        assertEquals(back, db.collections.get(0).songs.get(0));
        Setlist set = db.setlists.get(0);
        assertEquals(back, set.songs.get(0));
        // Setlist notes load separately, and songStyles is keyed by the song's index.
        assertTrue(db.loadSetlistSongNotes(set));
        assertEquals("Play softly", set.songStyles.get(back.index).name);
    }

    @Test
    public void exposedLibraryIsCreatedInTheStorageFolder() {
        java.io.File folder = new java.io.File(context.getCacheDir(), "library");
        folder.mkdirs();
        // fresh() deletes only the file in the app's database folder, so any copy left in this
        // cache folder is removed here.
        new java.io.File(folder, AppSettings.databaseFile).delete();
        com.quabevel.mobilesheetspro.settings.StorageSettings.exposeDatabase = true;
        com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir = folder.getAbsolutePath();
        try {
            SongDatabase db = new SongDatabase(context, null);
            // DatabaseOpener, not DatabaseHelper, creates the file, and it places it in storageDir
            // because exposeDatabase is set.
            new DatabaseOpener(context, db, false).openWhenStorageReady();
            assertTrue(new java.io.File(folder, AppSettings.databaseFile).exists());
            assertEquals(54, db.database.getVersion());
            assertTrue(db.reloadAll());
            assertFalse(db.busy);
            db.closeDatabase();
        } finally {
            com.quabevel.mobilesheetspro.settings.StorageSettings.exposeDatabase = false;
            com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir = "";
        }
    }

    @Test
    public void olderLibraryUpgradesWithItsRowsKept() {
        // Hand-builds a version-53 file with only a Songs table, a MIDI table and one song row, Id
        // 7, so that open() must upgrade it to 54.
        io.requery.android.database.sqlite.SQLiteDatabase old = io.requery.android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(AppSettings.databaseFile).getPath(), null, null);
        old.execSQL("CREATE TABLE Songs(Id INTEGER PRIMARY KEY,Title VARCHAR(255),Difficulty INTEGER,Custom VARCHAR(255) DEFAULT '',"
                + "Custom2 VARCHAR(255) DEFAULT '',LastPage INTEGER,OrientationLock INTEGER,Duration INTEGER,Stars INTEGER DEFAULT 0,"
                + "VerticalZoom FLOAT DEFAULT 1,SortTitle VARCHAR(255) DEFAULT '',Sharpen INTEGER DEFAULT 0,SharpenLevel INTEGER DEFAULT 4,"
                + "CreationDate INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0,Keywords VARCHAR(255) DEFAULT '',AutoStartAudio INTEGER,SongId INTEGER)");
        old.execSQL("CREATE TABLE MIDI(Id INTEGER PRIMARY KEY,SongId INTEGER,CommandType INTEGER,Cable INTEGER,Channel INTEGER,MSB INTEGER,"
                + "LSB INTEGER,Value INTEGER,CustomField INTEGER,SendOnLoad INTEGER,LoadOnRecv INTEGER,SendMSB INTEGER DEFAULT 1,"
                + "SendLSB INTEGER DEFAULT 1,SendValue INTEGER DEFAULT 1)");
        old.execSQL("INSERT INTO Songs(Id,Title,LastPage,OrientationLock,Duration,AutoStartAudio,SongId) VALUES (7,'Old song',0,0,0,0,0)");
        old.setVersion(53);
        old.close();

        SongDatabase db = open();
        assertEquals(54, db.database.getVersion());
        assertEquals(1, db.songs.size());
        assertEquals("Old song", db.songs.get(0).title);
        // Querying the Label column fails if the upgrade did not add it to MIDI; the count is 0
        // because no MIDI rows were ever inserted.
        try (Cursor c = db.database.query("MIDI", new String[]{"Label"}, null, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void unpaidLibraryLoadsEightSongsAndTwoBookmarksAndPaidLoadsAll() {
        SongDatabase db = open();
        // Ten songs, each with one bookmark at page i % 5; the two bookmarks added below bring the
        // total to 12.
        for (int i = 0; i < 10; i++) {
            Song song = saveSong(db, "Song" + i, new ArrayList<>());
            assertNotNull(song);
            db.addBookmark(song, new ListEntry(-1, "Mark" + i, i % 5, 1, song));
        }
        Song first = db.songs.get(0);
        db.addBookmark(first, new ListEntry(-1, "Second", 1, 1, first));
        db.addBookmark(first, new ListEntry(-1, "Third", 2, 1, first));
        db.closeDatabase();
        assertTrue(AppSettings.isFreeVersion());
        assertFalse(AppSettings.isFullVersion());
        // With statusFlags still 0, the reopened library loads only 8 of the 10 songs and 2 of the
        // 12 bookmarks.
        db = open();
        assertEquals(8, db.songs.size());
        assertEquals(2, db.getLibraryBookmarks().size());
        // Only reopening lets the new flags take effect on the loaded counts, because the limits
        // are seen in what reloadAll returns.
        AppSettings.statusFlags = 0x6;
        assertTrue(AppSettings.isFullVersion());
        assertFalse(AppSettings.needsLicenseVerification());
        db = open();
        assertEquals(10, db.songs.size());
        assertEquals(12, db.getLibraryBookmarks().size());
    }
}
